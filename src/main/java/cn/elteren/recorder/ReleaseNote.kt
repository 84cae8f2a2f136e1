/*
 * Pairs a version string and a date with that release's note text.
 */
package cn.elteren.recorder

data class ReleaseNote(val version: String, val date: String, val text: String)
