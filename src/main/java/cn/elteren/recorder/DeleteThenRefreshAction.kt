/*
 * Runs the same background delete loop as DeleteAudioAction without a toast. Storage is
 * re-rendered on the UI thread after all deletions finish.
 */
package cn.elteren.recorder

/** 删这些段的音频并重渲存储页。 */
internal class DeleteThenRefreshAction(private val list: List<Chunk>, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Graph.io.execute {
            list.forEach {
                Graph.db.deleteAudio(it)
            }
            activity.runOnUiThread {
                activity.storage()
            }
        }
    }
}
