/*
 * Immutable calibration outcome: sample counts, long and mid self/other medians, suggested values,
 * and miss and false tallies.
 */
package cn.elteren.recorder

data class CalibrationResult(
    val samples: Int, val longN: Int, val midN: Int,
    val longSelfMedian: Float?, val longOtherMedian: Float?,
    val midSelfMedian: Float?, val midOtherMedian: Float?,
    val longSuggest: Float?, val midSuggest: Float?,
    val longMiss: Int, val longFalse: Int, val midMiss: Int, val midFalse: Int,
)
