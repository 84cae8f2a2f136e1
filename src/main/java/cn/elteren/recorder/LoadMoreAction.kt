/*
 * Raises the record limit by 150 on each call, then reloads; a limit of 150 becomes 300.
 */
package cn.elteren.recorder

internal class LoadMoreAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.limit += 150
        activity.loadRecords()
    }
}
