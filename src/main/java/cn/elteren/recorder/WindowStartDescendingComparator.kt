package cn.elteren.recorder

/** 按开始时间从新到旧。 */
internal object WindowStartDescendingComparator : Comparator<Segment> {
    /**
     * The arguments are swapped to sort newest first.
     */
    override fun compare(a: Segment, b: Segment): Int = compareValues(b.start, a.start)
}
