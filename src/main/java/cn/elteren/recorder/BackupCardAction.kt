/*
 * Writes the trimmed token input to backup_token in the secrets store, even when it is empty, then
 * toasts which of the two cases happened.
 */
package cn.elteren.recorder

import android.widget.EditText

internal class BackupCardAction(
    private val tokenInput: EditText,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val token = tokenInput.text.trim().toString()
        Graph.secrets.edit().putString("backup_token", token).apply()
        activity.toast(
            if (token.isEmpty()) "已清空备份密钥"
            else "备份密钥已保存",
        )
    }
}
