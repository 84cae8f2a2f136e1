package cn.elteren.recorder

import android.content.Context
import com.k2fsa.sherpa.onnx.Vad

// VorGate pauses recording after a configurable stretch of silence and
// resumes once speech is detected again. While paused, incoming frames are
// kept in a short ring buffer as pre-roll.
class VorGate(private val c: Context) {
    var paused = false
        private set

    private var voicedStreak = 0
    private val vad = Vad(config = VadRegions.config(c))
    private var pending = ShortArray(0)
    private var lastVoiceMs = now()
    private val ring = ArrayDeque<ShortArray>() // pre-roll kept while paused

    /**
     * Default 5 seconds becomes 5000 ms in the silence check.
     */
    private fun silenceSecs() = Graph.prefs.getInt("vor_silence_secs", 5)

    fun feed(frame: ShortArray): Boolean {
        pending += frame
        // VAD runs on fixed 512-sample windows; leftovers wait for the next frame.
        while (pending.size >= 512) {
            val window = pending.copyOfRange(0, 512)
            pending = pending.copyOfRange(512, pending.size)
            // Scales 16-bit samples to floats in [-1, 1).
            val v = FloatArray(512) { window[it] / 32768f }
            // A VAD failure counts as silence.
            val voiced = try { vad.compute(v) >= VadRegions.vadThreshold() } catch (_: Throwable) { false }
            if (voiced) {
                // Two consecutive voiced windows count as speech.
                if (++voicedStreak >= 2) {
                    // Single voiced windows never reset the silence timer.
                    lastVoiceMs = now()
                    if (paused) paused = false
                }
            } else {
                voicedStreak = 0
                if (!paused && now() - lastVoiceMs >= silenceSecs() * 1000L) {
                    paused = true
                    // Pre-roll starts fresh at each pause.
                    ring.clear()
                }
            }
        }
        if (paused) {
            ring.addLast(frame)
            // Caps pre-roll at 150 frames, dropping the oldest.
            while (ring.size > 150) ring.removeFirst()
            // False means the caller should not record this frame; the frame that ends a pause
            // returns true and is not in the ring.
            return false
        }
        return true
    }

    fun drainRing(): List<ShortArray> {
        // Frames come back oldest first.
        val list = ring.toList()
        ring.clear()
        return list
    }

    fun release() {
        runCatching { vad.release() }
    }
}
