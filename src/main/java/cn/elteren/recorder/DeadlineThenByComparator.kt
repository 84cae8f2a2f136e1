package cn.elteren.recorder

/** 先按给定比较器排序，相同时按截止日升序，无截止日者排后。 */
private class DeadlineThenByComparator<T>(private val f: Comparator<Any>) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val byFirst = f.compare(a, b)
        return if (byFirst != 0) {
            byFirst
        } else {
            // Blank deadlines become "9999", so string order puts them after digit-led dates. Both
            // arguments must be BriefItem.
            compareValues((a as BriefItem).deadline.ifBlank { "9999" }, (b as BriefItem).deadline.ifBlank { "9999" })
        }
    }
}
