package cn.elteren.recorder

/**
 * Maps a segment to its text; same body as SegmentTextMapper.
 */
internal object SegmentTextGetter : (Segment) -> CharSequence {
    override fun invoke(segment: Segment): CharSequence = segment.text
}
