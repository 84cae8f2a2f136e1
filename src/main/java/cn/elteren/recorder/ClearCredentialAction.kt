/*
 * Synchronously removes service_credential from the secrets store, then resets the status label.
 */
package cn.elteren.recorder

import android.widget.TextView

internal class ClearCredentialAction(private val status: TextView) : () -> Unit {
    override fun invoke() {
        Graph.secrets.edit().remove("service_credential").commit()
        status.text = "状态：未填写"
    }
}
