/*
 * Turns a PCM stream into a per-day total of voiced milliseconds. feed scores 512-sample windows
 * with the Sherpa-ONNX VAD and runs a region state machine over absolute sample positions. Only
 * regions that are confirmed and closed add their voiced samples to prefs. Callers feed audio,
 * call flush to count an open region, then release; todayMs reads the meter.
 */
package cn.elteren.recorder

import android.content.Context
import com.k2fsa.sherpa.onnx.Vad

/**
 * Realtime VAD state machine that meters voiced speech per day in prefs.
 * It keeps no audio or transcript text.
 */
class LiveVad(private val c: Context) {
    private val vad = Vad(config = VadRegions.config(c))
    private var pending = ShortArray(0)
    private var pos = 0                 // absolute samples consumed
    private var onset = -1              // active segment tentative start
    private var start = -1              // confirmed segment start
    private var lastVoice = -1
    private var pendingActive = 0
    private var regionActive = 0

    /** Consumes samples in 512-sample windows and accumulates voiced time. */
    fun feed(s: ShortArray) {
        // Samples short of a full 512-sample window wait here for the next call.
        pending += s
        while (pending.size >= 512) {
            val win = pending.copyOfRange(0, 512)
            pending = pending.copyOfRange(512, pending.size)
            val f = FloatArray(win.size) { win[it] / 32768f }
            val p = pos; pos += win.size
            val voiced = vad.compute(f) >= VadRegions.vadThreshold()
            if (voiced) {
                if (onset < 0) onset = p
                lastVoice = pos
                if (start < 0) {
                    pendingActive += win.size
                    // Any silent window resets onset, so confirmation needs eight consecutive
                    // voiced windows: onset 0, lastVoice 4096.
                    if (lastVoice - onset >= 4000) {
                        start = (onset - 8000).coerceAtLeast(0)
                        regionActive = pendingActive
                    }
                } else regionActive += win.size
            } else if (start < 0) {
                onset = -1; pendingActive = 0
            } else if (pos - lastVoice >= 8000) emit()
            if (start >= 0 && pos - start >= 480000) {
                val resume = start + 480000
                // Because start may be backdated, the cut point can fall inside this window; the
                // voiced part past the cut carries over into the next region.
                val tailVoiced = if (voiced) pos - resume else 0
                emitActive(regionActive - tailVoiced)
                if (voiced) {
                    onset = resume
                    start = resume
                    regionActive = tailVoiced
                    pendingActive = 0
                } else {
                    onset = -1
                    start = -1
                    regionActive = 0
                    pendingActive = 0
                }
            }
        }
    }

    private fun emit() {
        emitActive(regionActive)
        onset = -1
        start = -1
        regionActive = 0
        pendingActive = 0
    }

    private fun emitActive(activeSamples: Int) {
        // Samples become ms at 16 per ms, so 8192 voiced samples add 512 ms; regions under 4000
        // voiced samples are dropped.
        if (activeSamples >= 4000) addMs(activeSamples / 16L)
    }

    private fun addMs(ms: Long) {
        val p = Graph.prefs
        val today = today()
        // commit writes the meter synchronously on the thread that calls feed.
        val base = if (p.getString("live_voiced_day", "") == today) p.getLong("live_voiced_ms", 0L) else 0L
        // Per-day voiced-time meter; resets when the day changes.
        p.edit().putString("live_voiced_day", today).putLong("live_voiced_ms", base + ms).commit()
    }

    /** Counts the open region, if any. */
    fun flush() { if (start >= 0) emit() }

    companion object {
        fun todayMs(c: Context): Long {
            val p = Graph.prefs
            return if (p.getString("live_voiced_day", "") == today()) p.getLong("live_voiced_ms", 0L) else 0L
        }
    }

    fun release() { runCatching { vad.release() } }
}
