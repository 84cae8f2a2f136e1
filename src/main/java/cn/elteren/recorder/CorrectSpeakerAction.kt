/*
 * Toggles the segment's speaker so that 我 becomes 其他人 and any other value becomes 我, saves it
 * through correct, then reloads the records.
 */
package cn.elteren.recorder

internal class CorrectSpeakerAction(
    private val segment: Segment,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val label = if (segment.speaker == "我") "其他人" else "我"
        Graph.db.correct(segment.id, label)
        activity.toast("已改为$label，可再次纠正；摘要提出人与说话人同步采用最新标注，责任人不变")
        activity.loadRecords()
    }
}
