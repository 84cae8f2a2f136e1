/*
 * Calls Graph.db.extend for each chunk on the calling thread, then shows a toast; no view refresh
 * follows.
 */
package cn.elteren.recorder

/** 延长这一天各段原音的保留期。 */
internal class ExtendAction(private val list: List<Chunk>, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        list.forEach {
            Graph.db.extend(it)
        }
        activity.toast("已延长这天原音保留期")
    }
}
