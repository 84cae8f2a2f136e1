/*
 * Plays a whole chunk by building a synthetic Segment that covers the chunk's full start-to-end
 * range at offset 0. The Segment has empty text, pending status and the negated chunk id as its
 * id.
 */
package cn.elteren.recorder

internal class PlayChunkAction(
    private val activity: MainActivity,
    private val chunk: Chunk,
) : () -> Unit {
    override fun invoke() {
        activity.play(
            Segment(
                id = -chunk.id,
                chunk = chunk.id,
                start = chunk.start,
                end = chunk.end,
                offset = 0,
                text = "",
                status = "pending",
                low = true,
                speaker = "其他人",
                null,
                0L,
                "no_enrollment",
                "",
            ),
        )
    }
}
