/*
 * Immutable record of one recording file with its start and end, status and flags.
 */
package cn.elteren.recorder

data class Chunk(
    val id: Long,
    val path: String,
    val start: Long,
    val end: Long,
    val status: String,
    val deleted: Boolean = false,
    val referenced: Boolean = false,
)
