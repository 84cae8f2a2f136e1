/*
 * Holds one piece of a segment's text with id, span and low-confidence flag.
 */
package cn.elteren.recorder

data class TextUnit(val id: Long, val start: Long, val end: Long, val text: String, val low: Boolean)
