/*
 * Mutable time span in milliseconds, paired with a list of segment ids.
 */
package cn.elteren.recorder

data class SourceRange(var start_ms: Long = 0, var end_ms: Long = 0, var segment_ids: List<Long> = emptyList())
