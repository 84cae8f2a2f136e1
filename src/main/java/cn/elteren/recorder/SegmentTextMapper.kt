package cn.elteren.recorder

/**
 * Maps a segment to its text; same body as SegmentTextGetter.
 */
internal object SegmentTextMapper : (Segment) -> CharSequence {
    override fun invoke(segment: Segment): CharSequence = segment.text
}
