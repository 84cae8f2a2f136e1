package cn.elteren.recorder

/** 段聚合统计 */
data class SegmentStats(val total: Int, val done: Int, val voiced: Long, val doneVoiced: Long)
