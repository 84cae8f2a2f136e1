package cn.elteren.recorder

/** 未录音的时段：开始、结束、原因（user / sensitive / mic / system / vor / storage）和备注。 */
data class Gap(val start: Long, val end: Long, val reason: String, val note: String)
