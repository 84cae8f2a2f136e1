/*
 * Resets the segment's status to pending, starts the transcription job, shows a toast, then
 * reloads the records so the new status appears.
 */
package cn.elteren.recorder

internal class TranscribeAction(
    private val segment: Segment,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        Graph.db.segmentStatus(segment.id, "pending")
        Jobs.transcribe(activity)
        activity.toast("已加入转写队列")
        activity.loadRecords()
    }
}
