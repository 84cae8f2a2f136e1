/*
 * Holds a verification label, an optional score and a reason, with defaults.
 */
package cn.elteren.recorder

data class Verification(
 val label: String? = "其他人",
 val score: Float? = null,
 val reason: String = "no_enrollment",
)
