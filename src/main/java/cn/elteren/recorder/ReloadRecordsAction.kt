/*
 * Calls loadRecords on the UI thread, so background callers can trigger a reload.
 */
package cn.elteren.recorder

internal class ReloadRecordsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread { activity.loadRecords() }
    }
}
