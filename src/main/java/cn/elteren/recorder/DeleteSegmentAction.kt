/*
 * A which of 0 deletes the segment's text; any other value deletes its chunk's audio, which is
 * skipped if no chunk is found. The records reload in both cases.
 */
package cn.elteren.recorder

internal class DeleteSegmentAction(
    private val which: Int,
    private val segment: Segment,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (which == 0) {
            Graph.db.deleteText(segment)
        } else {
            Graph.db.chunk(segment.chunk)?.let { chunk -> Graph.db.deleteAudio(chunk) }
        }
        activity.loadRecords()
    }
}
