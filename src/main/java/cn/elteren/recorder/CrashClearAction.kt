/*
 * Clears the crash log, shows a toast, then redraws the crash settings page.
 */
package cn.elteren.recorder

internal class CrashClearAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        CrashLog.clear(activity)
        activity.toast("已清空")
        activity.settingsCrash()
    }
}
