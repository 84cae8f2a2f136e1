package cn.elteren.recorder

import kotlin.jvm.internal.Lambda

/**
 * Maps a segment to its text; same body as GuessSegmentClueTwo.
 */
internal object GuessSegmentClueOne : Lambda<CharSequence>(1), (Segment) -> CharSequence {
    override fun invoke(p1: Segment): CharSequence = p1.text
}
