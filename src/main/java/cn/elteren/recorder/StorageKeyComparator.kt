package cn.elteren.recorder

/** 按 Map.Entry 的键排序。 */
private object StorageKeyComparator : Comparator<Any> {
    /**
     * Both arguments must be Map.Entry with String keys, or the casts throw.
     */
    override fun compare(a: Any, b: Any): Int = compareValues((a as Map.Entry<*, *>).key as String, (b as Map.Entry<*, *>).key as String)
}
