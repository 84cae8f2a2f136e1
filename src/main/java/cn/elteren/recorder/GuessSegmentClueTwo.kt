package cn.elteren.recorder

/**
 * Maps a segment to its text; same body as GuessSegmentClueOne.
 */
internal object GuessSegmentClueTwo : (Segment) -> CharSequence {
    override fun invoke(p1: Segment): CharSequence = p1.text
}
