// Stand-in for the sherpa-onnx speech engine (native code; no JVM build is served here). It keeps
// the API this app calls and computes every answer from the samples it is given, with no model:
// Vad.compute gives a speech probability from the window's energy; the offline recognizer spells
// each voiced half second with a token of the model's tokens.txt picked by that half second's
// pitch; the speaker extractor returns the normalised spectral envelope of the samples; the
// embedding manager stores vectors and verifies by cosine similarity. Model files must exist.
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

private fun requireModel(path: String) = require(File(path).length() > 0) { "model not found: $path" }

private fun rms(samples: FloatArray, from: Int = 0, to: Int = samples.size): Double {
    if (to <= from) return 0.0
    var sum = 0.0
    for (i in from until to) sum += samples[i] * samples[i]
    return sqrt(sum / (to - from))
}

/** Windowed DFT basis for [bins] evenly spaced frequencies up to 4 kHz over [size] samples. */
private class Basis(size: Int, bins: Int, sampleRate: Int) {
    val re = Array(bins) { k -> DoubleArray(size) { i -> (0.5 - 0.5 * cos(2 * PI * i / size)) * cos(2 * PI * (k + 1) * 4000.0 / bins * i / sampleRate) } }
    val im = Array(bins) { k -> DoubleArray(size) { i -> (0.5 - 0.5 * cos(2 * PI * i / size)) * sin(2 * PI * (k + 1) * 4000.0 / bins * i / sampleRate) } }

    /** Magnitudes of one frame starting at [from]. */
    fun magnitudes(samples: FloatArray, from: Int) = DoubleArray(re.size) { k ->
        var a = 0.0; var b = 0.0
        for (i in re[k].indices) { a += samples[from + i] * re[k][i]; b += samples[from + i] * im[k][i] }
        sqrt(a * a + b * b)
    }
}

class SileroVadModelConfig(
    var model: String = "",
    var threshold: Float = 0.5f,
    var minSilenceDuration: Float = 0.25f,
    var minSpeechDuration: Float = 0.25f,
    var windowSize: Int = 512,
    var maxSpeechDuration: Float = 5f,
)

class VadModelConfig(var sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(), var numThreads: Int = 1)

class Vad(var config: VadModelConfig) {
    init { requireModel(config.sileroVadModelConfig.model) }

    /** Speech probability of one window: a logistic curve of its level, 0.5 at -40 dBFS. */
    fun compute(samples: FloatArray): Float {
        val level = rms(samples).coerceAtLeast(1e-9)
        val db = 20 * ln(level) / ln(10.0)
        return (1 / (1 + exp(-(db + 40) / 3))).toFloat()
    }

    fun release() = Unit
}

class FeatureConfig(var sampleRate: Int = 16000, var featureDim: Int = 80)

class OfflineSenseVoiceModelConfig(var model: String = "", var language: String = "", var useInverseTextNormalization: Boolean = true)

class OfflineWhisperModelConfig(var encoder: String = "", var decoder: String = "", var language: String = "en", var task: String = "transcribe")

class OfflineModelConfig(
    var senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    var whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig(),
    var numThreads: Int = 1,
    var debug: Boolean = false,
    var tokens: String = "",
)

class OfflineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OfflineModelConfig,
    var hotwordsFile: String = "",
    var hotwordsScore: Float = 1.5f,
)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { this.samples += samples; this.sampleRate = sampleRate }
    fun release() = Unit
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    private val tokens: List<String>
    private val results = HashMap<OfflineStream, String>()

    init {
        val m = config.modelConfig
        if (m.senseVoice.model.isNotEmpty()) requireModel(m.senseVoice.model)
        else { requireModel(m.whisper.encoder); requireModel(m.whisper.decoder) }
        tokens = File(m.tokens).readLines().map { it.trim().substringBefore(' ') }.filter { it.isNotEmpty() && !it.startsWith("<") }
        require(tokens.isNotEmpty()) { "no tokens" }
    }

    fun createStream() = OfflineStream()

    /** One token per voiced half second (above -40 dBFS), chosen by its zero-crossing rate. */
    fun decode(stream: OfflineStream) {
        val s = stream.samples
        val step = stream.sampleRate / 2
        val out = StringBuilder()
        var at = 0
        while (at < s.size) {
            val end = minOf(s.size, at + step)
            if (rms(s, at, end) >= 0.01) {
                var crossings = 0
                for (i in at + 1 until end) if ((s[i - 1] < 0) != (s[i] < 0)) crossings++
                out.append(tokens[crossings * stream.sampleRate / (end - at) / 100 % tokens.size])
            }
            at = end
        }
        synchronized(results) { results[stream] = out.toString() }
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(synchronized(results) { results.remove(stream) } ?: "")

    fun release() = Unit
}

class SpeakerEmbeddingExtractorConfig(var model: String = "", var numThreads: Int = 1, var debug: Boolean = false)

class OnlineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var finished = false
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { this.samples += samples; this.sampleRate = sampleRate }
    fun inputFinished() { finished = true }
    fun release() = Unit
}

class SpeakerEmbeddingExtractor(config: SpeakerEmbeddingExtractorConfig) {
    init { requireModel(config.model) }

    fun createStream() = OnlineStream()

    /** Ready once input is finished and at least one 32 ms frame arrived. */
    fun isReady(stream: OnlineStream) = stream.finished && stream.samples.size >= FRAME

    /** The average magnitude spectrum of the stream's voiced frames, in [DIM] bands, normalised. */
    fun compute(stream: OnlineStream): FloatArray {
        val basis = Basis(FRAME, DIM, stream.sampleRate)
        val sum = DoubleArray(DIM)
        var at = 0
        while (at + FRAME <= stream.samples.size) {
            if (rms(stream.samples, at, at + FRAME) >= 0.01) {
                basis.magnitudes(stream.samples, at).forEachIndexed { i, v -> sum[i] += v }
            }
            at += FRAME
        }
        val norm = sqrt(sum.sumOf { it * it }).takeIf { it > 0 } ?: 1.0
        return FloatArray(DIM) { (sum[it] / norm).toFloat() }
    }

    fun release() = Unit

    private companion object {
        const val FRAME = 512
        const val DIM = 64
    }
}

class SpeakerEmbeddingManager(val dim: Int) {
    private val speakers = HashMap<String, FloatArray>()

    fun add(name: String, embedding: FloatArray): Boolean {
        if (embedding.size != dim) return false
        speakers[name] = embedding.copyOf()
        return true
    }

    fun verify(name: String, embedding: FloatArray, threshold: Float): Boolean {
        val stored = speakers[name] ?: return false
        if (embedding.size != dim) return false
        var dot = 0.0; var a = 0.0; var b = 0.0
        for (i in 0 until dim) { dot += stored[i] * embedding[i]; a += stored[i] * stored[i]; b += embedding[i] * embedding[i] }
        return a > 0 && b > 0 && dot / sqrt(a * b) >= threshold
    }

    fun release() = speakers.clear()
}
