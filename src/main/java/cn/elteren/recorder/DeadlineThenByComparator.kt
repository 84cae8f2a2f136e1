package cn.elteren.recorder

/** 先按给定比较器排序，相同时按截止日升序，无截止日者排后。 */
private class DeadlineThenByComparator(private val f: Comparator<BriefItem>) : Comparator<BriefItem> {
    override fun compare(a: BriefItem, b: BriefItem): Int {
        val byFirst = f.compare(a, b)
        return if (byFirst != 0) {
            byFirst
        } else {
            // Blank deadlines become "9999", so string order puts them after digit-led dates.
            compareValues(a.deadline.ifBlank { "9999" }, b.deadline.ifBlank { "9999" })
        }
    }
}
