/*
 * Turns 16 kHz float samples into a normalized speaker embedding and labels an utterance as the
 * enrolled speaker or as someone else. classify first rules out short, model-less, unenrolled and
 * pre-enrollment utterances. It then calls vector, which builds the extractor on first use and
 * reuses it until close releases it. A "我" label needs two passes against the same
 * length-dependent threshold: the manager's verify and the cosine score.
 */
package cn.elteren.recorder

import android.content.Context
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingManager

// Speaker embedding extraction and verification against the enrolled
// voiceprint. The extractor is created lazily after the model validates.
class VoiceEngine(private val c: Context) : AutoCloseable {
    private var ex: SpeakerEmbeddingExtractor? = null

    fun vector(samples: FloatArray): FloatArray {
        // Built once and cached in ex. A failed model check throws here, and classify turns that
        // into "extractor_failed".
        val extractor = ex ?: run {
            require(Models.validate(c, "speaker"))
            SpeakerEmbeddingExtractor(
                config = SpeakerEmbeddingExtractorConfig(
                    Models.file(c, "speaker", Models.SPEAKER_FILE).absolutePath,
                    1,
                    false,
                ),
            ).also { ex = it }
        }
        return extractor.createStream().let { stream ->
            try {
                stream.acceptWaveform(samples, 16000)
                stream.inputFinished()
                // Throws when no embedding is ready; the finally block still releases the stream.
                require(extractor.isReady(stream))
                normalize(extractor.compute(stream))
            } finally { stream.release() }
        }
    }

    // Short utterances, missing models, missing enrollment and utterances
    // from before enrollment never get a speaker.
    fun classify(samples: FloatArray, voiced: Long, start: Long): Verification {
        if (voiced < VoiceThresholds.MIN_VOICED_MS) return Verification(null, null, "short")
        if (!Models.ready(c, "speaker")) return Verification(null, null, "model_missing")
        val bundle = Graph.voice.read() ?: return Verification()
        if (start < bundle.first) return Verification(null, null, "before_enrollment")
        return try {
            val v = vector(samples)
            // Voiced 6000 ms uses the long threshold (0.65 by default); 4000 ms uses the mid one
            // (0.70 by default).
            val thr = if (voiced > 5000) VoiceThresholds.longThr() else VoiceThresholds.midThr()
            val score = cosine(bundle.second, v)
            val manager = SpeakerEmbeddingManager(v.size)
            val matched = try {
                require(manager.add("me", bundle.second))
                manager.verify("me", v, thr)
            } finally { manager.release() }
            // The band is measured from the score alone. With thr 0.70 and score 0.73, the result
            // is "我" if verify also matched, and "uncertain" because the gap of 0.03 is within
            // 0.04.
            Verification(
                if (matched && score >= thr) "我" else "其他人",
                score,
                if (kotlin.math.abs(score - thr) <= VoiceThresholds.UNCERTAIN_BAND) "uncertain"
                else "verified",
            )
        } catch (_: Throwable) { Verification(null, null, "extractor_failed") }
    }

    /**
     * After close, the next vector call builds a fresh extractor.
     */
    override fun close() { ex?.release(); ex = null }
}
