package cn.elteren.recorder

import androidx.core.content.edit

// Threshold calibration from stored voice scores labelled "我" / "其他人".
// Suggested thresholds and miss/false counts at the current thresholds are
// recorded in prefs; nothing here changes the active thresholds.
object VoiceCalibration {
    /**
     * Even count averages the two middle values, e.g. [0.6, 0.7, 0.8, 0.9] gives 0.75.
     */
    private fun median(xs: List<Float>): Float? {
        if (xs.isEmpty()) return null
        val s = xs.sorted()
        return if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2f
    }

    /** Threshold midway between the self/other medians, clamped; null when
     *  either median is missing or the medians are too close. */
    private fun suggest(self: Float?, other: Float?): Float? {
        if (self == null || other == null) return null
        // Also null when the self median is at or below the other median.
        if (self - other < 0.03f) return null // medians too close → no honest split
        // E.g. 0.82 and 0.50 give 0.66; 0.90 and 0.80 give 0.85, clamped to 0.8.
        return ((self + other) / 2f).coerceIn(0.55f, 0.8f)
    }

    fun run(): CalibrationResult {
        val scores = Graph.db.voiceScores()
        // Same split as VoiceEngine.classify: above 5000 ms uses the long threshold, 3000..5000
        // the mid one.
        val longB = scores.filter { it.voicedMs > 5000 }     // long bucket floor
        val midB = scores.filter { it.voicedMs in VoiceThresholds.MIN_VOICED_MS..5000 }
        val (lm, lo, ls) = bucket(longB)
        val (mm, mo, ms) = bucket(midB)
        val lt = VoiceThresholds.longThr(); val mt = VoiceThresholds.midThr()
        // Miss and false counts use the active thresholds, not the suggestions.
        val lMiss = longB.count { it.speaker == "我" && it.score < lt }
        val lFalse = longB.count { it.speaker == "其他人" && it.score >= lt }
        val mMiss = midB.count { it.speaker == "我" && it.score < mt }
        val mFalse = midB.count { it.speaker == "其他人" && it.score >= mt }
        val result = CalibrationResult(scores.size, longB.size, midB.size, lm, lo, mm, mo, ls, ms, lMiss, lFalse, mMiss, mFalse)
        // Suggestions are only stored here; missing suggestions leave the
        // previous stored values untouched.
        Graph.prefs.edit {
            putLong("calib_time", now()); putInt("calib_samples", result.samples)
            putInt("calib_long_n", result.longN); putInt("calib_mid_n", result.midN)
            result.longSuggest?.let { putFloat("calib_long_suggest", it) }
            result.midSuggest?.let { putFloat("calib_mid_suggest", it) }
            putInt("calib_long_miss", lMiss); putInt("calib_long_false", lFalse)
            putInt("calib_mid_miss", mMiss); putInt("calib_mid_false", mFalse)
        }
        return result
    }

    private fun bucket(rows: List<Store.VoiceScore>): Triple<Float?, Float?, Float?> {
        val self = rows.filter { it.speaker == "我" }.map { it.score }
        val other = rows.filter { it.speaker == "其他人" }.map { it.score }
        // Fewer than five scores on either side gives no median and so no suggestion.
        val ms = if (self.size >= 5) median(self) else null
        val mo = if (other.size >= 5) median(other) else null
        return Triple(ms, mo, suggest(ms, mo))
    }
}
