package cn.elteren.recorder

/** 领域对象：转写分段 */
data class Segment(
    val id: Long,
    val chunk: Long,
    val start: Long,
    val end: Long,
    val offset: Long,
    val text: String,
    val status: String,
    val low: Boolean,
    val speaker: String,
    val score: Float?,
    val voiced: Long,
    val reason: String,
    val engine: String,
    val corrected: Boolean = false
)
