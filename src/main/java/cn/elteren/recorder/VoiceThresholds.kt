package cn.elteren.recorder

object VoiceThresholds {
    const val LONG_DEFAULT = 0.65f
    const val MID_DEFAULT = 0.70f
    const val CONSISTENCY = 0.75f
    /**
     * The voiced floor for a speaker label in classify, for calibration's mid bucket and for a
     * brief item's owner.
     */
    const val MIN_VOICED_MS = 3000L
    const val UNCERTAIN_BAND = 0.04f // |score - thr| <= this → uncertain
    fun longThr() = Graph.prefs.getFloat("voice_thr_long", LONG_DEFAULT)
    fun midThr() = Graph.prefs.getFloat("voice_thr_mid", MID_DEFAULT)
}
