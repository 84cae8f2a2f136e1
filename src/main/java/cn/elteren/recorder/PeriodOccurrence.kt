/*
 * Immutable record pairing an id with start and end values and a note.
 */
package cn.elteren.recorder

data class PeriodOccurrence(val id: String, val start: Long, val end: Long, val note: String)
