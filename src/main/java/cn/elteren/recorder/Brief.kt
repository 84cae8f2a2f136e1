/*
 * Holds one day's brief as raw JSON, with status and error text.
 */
package cn.elteren.recorder

data class Brief(
    val day: String,
    val json: String,
    val status: String,
    val error: String
)
