/*
 * Lazily builds an offline sherpa-onnx recognizer and decodes 16 kHz float samples to text. It
 * uses SenseVoice by default, or Whisper when the "fallback" preference is set. decode calls
 * ensure() through check, so a model that fails validation makes decode throw
 * IllegalStateException. Each decode is recorded as good or bad in a ten-minute window and in a
 * run count. While SenseVoice is active, too many bad results call switch(), which releases the
 * recognizer, sets the fallback flag and calls Models.download for whisper, so the next ensure()
 * builds Whisper.
 */
package cn.elteren.recorder

import android.content.Context
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig

class RecognitionEngine(private val c: Context) : AutoCloseable {
    private var recognizer: OfflineRecognizer? = null
    /**
     * Each entry pairs a now() timestamp with true when that decode threw or returned blank text;
     * after every add, entries older than 600,000 before now() are dropped.
     */
    private val failures = ArrayList<Pair<Long, Boolean>>()
    /**
     * Counts bad decodes in a row; only a non-blank result resets it to 0.
     */
    private var consecutive = 0
    /**
     * decode compares against this to allow switching only while SenseVoice is active.
     */
    var name = "SenseVoice"; private set

    fun ensure(): Boolean {
        if (recognizer != null) return true
        val whisper = Graph.prefs.getBoolean("fallback", false)
        val p = if (whisper) "whisper" else "sense"
        if (!Models.validate(c, p)) {
            // Once three or more SenseVoice downloads have failed, the engine gives up on it and
            // moves to Whisper.
            if (!whisper && Graph.prefs.getInt("sense_download_failures", 0) >= 3) switch()
            return false
        }
        return try {
            val model = if (!whisper) OfflineModelConfig(
                senseVoice = OfflineSenseVoiceModelConfig(Models.file(c, "sense", "model.int8.onnx").absolutePath, "auto", true),
                numThreads = 1, debug = false,
                tokens = Models.file(c, "sense", "tokens.txt").absolutePath)
            else OfflineModelConfig(whisper = OfflineWhisperModelConfig(Models.file(c, "whisper", "small-encoder.int8.onnx").absolutePath,
                Models.file(c, "whisper", "small-decoder.int8.onnx").absolutePath, "zh", "transcribe"),
                numThreads = 1, debug = false,
                tokens = Models.file(c, "whisper", "small-tokens.txt").absolutePath)
            // Hotwords are only given to SenseVoice; Whisper gets an empty path.
            val hot = if (!whisper) LexiconStore.hotwordsPath() else ""
            recognizer = OfflineRecognizer(config = OfflineRecognizerConfig(FeatureConfig(16000, 80), model,
                hotwordsFile = hot, hotwordsScore = 1.5f))
            name = if (whisper) "Whisper small" else "SenseVoice"
            Graph.prefs.edit().putString("engine", name).apply()
            true
        } catch (e: Throwable) { if (!whisper) switch(); false }
    }

    private fun switch() {
        // commit() writes the fallback flag synchronously, before the download call starts.
        close(); Graph.prefs.edit().putBoolean("fallback", true).putString("engine", "Whisper small · 等待按需下载").commit()
        Models.download(c, "whisper")
    }

    fun decode(samples: FloatArray): String {
        check(ensure())
        val r = recognizer!!
        val s = r.createStream()
        val t = now()
        val text = try {
            s.acceptWaveform(samples, 16000); r.decode(s)
            // Strip special <|...|> tags from the result
            r.getResult(s).text.replace(Regex("<\\|[^>]+\\|>"), "").trim()
        } catch (e: Throwable) {
            // The stream is released here on failure and at the later release on success, so
            // neither path leaks it.
            s.release()
            failures.add(now() to true); failures.removeAll { it.first < now() - 600_000 }; consecutive++
            Graph.prefs.edit().putFloat("asr_rtf", ((now() - t) / (samples.size / 16.0)).toFloat()).apply()
            // Majority check: with 8 entries in the window, 5 bad gives 5 > 4 and switches, while
            // 4 bad does not.
            if (name == "SenseVoice" && (consecutive >= 5 || (failures.size >= 5 && failures.count { it.second } > failures.size / 2))) switch()
            // The error is rethrown only after the bookkeeping, so the caller still sees the
            // failure.
            throw e
        }
        s.release()
        failures.add(now() to text.isBlank()); failures.removeAll { it.first < now() - 600_000 }
        consecutive = if (text.isBlank()) consecutive + 1 else 0
        Graph.prefs.edit().putFloat("asr_rtf", ((now() - t) / (samples.size / 16.0)).toFloat()).apply()
        // Fall back to Whisper after 5 bad results in a row, or when most results of the last 10 minutes were bad
        if (name == "SenseVoice") {
            if (consecutive >= 5 || (failures.size >= 5 && failures.count { it.second } > failures.size / 2)) switch()
        }
        return text
    }

    /**
     * Leaving recognizer null makes the next ensure() rebuild it from the current fallback
     * setting.
     */
    override fun close() { recognizer?.release(); recognizer = null }
}
