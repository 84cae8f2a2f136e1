package cn.elteren.recorder

import kotlin.jvm.internal.Lambda

internal class CrashClearAction(private val activity: MainActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        CrashLog.clear(activity)
        activity.toast("已清空")
        // Redraws the crash settings view so the emptied log is shown.
        activity.settingsCrash()
    }
}
