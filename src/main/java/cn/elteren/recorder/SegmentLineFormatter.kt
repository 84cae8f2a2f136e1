/*
 * Formats a segment as its clock start time, a space, then its text.
 */
package cn.elteren.recorder

private object SegmentLineFormatter : (Segment) -> CharSequence {
    override fun invoke(it: Segment): CharSequence = "${clock(it.start)} ${it.text}"
}
