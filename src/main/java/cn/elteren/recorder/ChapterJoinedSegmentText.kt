package cn.elteren.recorder

import kotlin.jvm.internal.Lambda

/**
 * Returns a segment's text unchanged, as the per-item transform for joining.
 */
internal object ChapterJoinedSegmentText : Lambda<CharSequence>(1), (Segment) -> CharSequence {
    override fun invoke(p1: Segment): CharSequence = p1.text
}
