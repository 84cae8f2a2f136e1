/*
 * Orders map entries by their String key in natural lexicographic order; values are ignored.
 */
package cn.elteren.recorder

/** 按 Map.Entry 的键排序。 */
private object StorageKeyComparator : Comparator<Map.Entry<String, *>> {
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int = compareValues(a.key, b.key)
}
