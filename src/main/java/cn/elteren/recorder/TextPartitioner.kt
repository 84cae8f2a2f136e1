/*
 * Cuts each segment's text into pieces of at most 1200 characters and groups them into blocks. A
 * block closes once it reaches 800 characters, or before a unit that would push it past 1500.
 */
package cn.elteren.recorder

object TextPartitioner {
    fun blocks(segments: List<Segment>): List<TextBlock> {
        val units = segments.flatMap { s -> s.text.chunked(1200).map { TextUnit(s.id, s.start, s.end, it, s.low) } }
        val out = mutableListOf<TextBlock>()
        var cur = mutableListOf<TextUnit>(); var len = 0
        for (u in units) {
            if (len + u.text.length > 1500 && cur.isNotEmpty()) { out.add(TextBlock(cur)); cur = mutableListOf(); len = 0 }
            cur.add(u); len += u.text.length
            if (len >= 800) { out.add(TextBlock(cur)); cur = mutableListOf(); len = 0 }
        }
        if (cur.isNotEmpty()) out.add(TextBlock(cur)); return out
    }
}
