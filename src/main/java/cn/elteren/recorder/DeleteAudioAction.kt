/*
 * Deletes each chunk's audio through Graph.db on the io executor. Back on the UI thread it reports
 * the count and re-renders storage.
 */
package cn.elteren.recorder

/** 删音频（不碰文字摘要），释放空间。 */
internal class DeleteAudioAction(private val deletable: List<Chunk>, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Graph.io.execute {
            deletable.forEach {
                Graph.db.deleteAudio(it)
            }
            // The toast and storage() touch views, so they are posted to the UI thread after every
            // delete has run.
            activity.runOnUiThread {
                activity.toast("已清理 ${deletable.size} 条音频")
                activity.storage()
            }
        }
    }
}
