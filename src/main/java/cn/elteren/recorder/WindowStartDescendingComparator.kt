package cn.elteren.recorder

/** 按开始时间从新到旧。 */
internal object WindowStartDescendingComparator : Comparator<Any> {
    /**
     * The arguments are swapped to sort newest first. Both must be Segment, or the cast throws.
     */
    override fun compare(a: Any, b: Any): Int = compareValues((b as Segment).start, (a as Segment).start)
}
