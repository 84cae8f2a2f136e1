/*
 * Immutable record of a model artifact's location, sizes, hash and files.
 */
package cn.elteren.recorder

data class ModelArtifact(
    val id: String,
    val name: String,
    val url: String,
    val bytes: Long,
    val unpacked: Long,
    val hash: String,
    val files: List<String>
)
