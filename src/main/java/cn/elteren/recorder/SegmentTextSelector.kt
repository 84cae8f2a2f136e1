/*
 * Stateless function object returning a Segment's text unchanged.
 */
package cn.elteren.recorder

object SegmentTextSelector : (Segment) -> CharSequence { override fun invoke(segment: Segment) = segment.text }
