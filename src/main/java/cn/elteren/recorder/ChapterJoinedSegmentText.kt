/*
 * Function object that returns a segment's text unchanged, as a CharSequence.
 */
package cn.elteren.recorder

internal object ChapterJoinedSegmentText : (Segment) -> CharSequence {
    override fun invoke(segment: Segment): CharSequence = segment.text
}
