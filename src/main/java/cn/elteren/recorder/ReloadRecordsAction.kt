package cn.elteren.recorder

import kotlin.jvm.internal.Lambda

internal class ReloadRecordsAction(private val activity: MainActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Moves to the UI thread, so this may be invoked from background work.
        activity.runOnUiThread { activity.loadRecords() }
    }
}
