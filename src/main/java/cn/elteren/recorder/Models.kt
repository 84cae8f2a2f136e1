/*
 * Keeps a catalogue of downloadable model artifacts under filesDir/models/<id> and decides whether
 * each is installed. A model counts as ready when its "verified" marker file holds the catalogue
 * hash and every listed file is non-empty; validate goes further and rehashes each file named in
 * installed.sha256. download queues one unique WorkManager job per id, and pause cancels it. Both
 * record progress in Graph.prefs under model_<id>_ keys.
 */
package cn.elteren.recorder

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.util.concurrent.TimeUnit

object Models {
    /**
     * Lookups use first { it.id == id }, so ids must be unique, and an id not in this list throws
     * NoSuchElementException.
     */
    val list = listOf(
        ModelArtifact("sense", "SenseVoice-Small int8", "https://downloads.example/models/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-int8-2024-07-17.tar.bz2", 163002883, 240_000_000, "7d1efa2138a65b0b488df37f8b89e3d91a60676e416f515b952358d83dfd347e", listOf("model.int8.onnx", "tokens.txt")),
        ModelArtifact("vad", "Silero VAD", "https://downloads.example/models/silero_vad.onnx", 643854, 643854, "9e2449e1087496d8d4caba907f23e0bd3f78d91fa552479bb9c23ac09cbb1fd6", listOf("silero_vad.onnx")),
        ModelArtifact("speaker", "我的声纹模型", "https://downloads.example/models/3dspeaker_speech_eres2net_base_sv_zh-cn_3dspeaker_16k.onnx", 39593762, 39593762, "f1ee61be04000b50392a63442e5dd9feaea7e81dddd494d3647cf1c3d88a1498", listOf(Models.SPEAKER_FILE)),
        ModelArtifact("whisper", "Whisper small（故障降级）", "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/sherpa-onnx-whisper-small.tar.bz2", 639387718, 300_000_000, "486a46afbb7ba798507190ffe02fea2dd726049af212e774537efac6afb210a6", listOf("small-encoder.int8.onnx", "small-decoder.int8.onnx", "small-tokens.txt")),
    )
    /**
     * mkdirs runs on every call, so even file and ready create the model directory.
     */
    fun dir(c: Context, id: String) = File(c.filesDir, "models/$id").apply { mkdirs() }
    fun file(c: Context, id: String, name: String) = File(dir(c, id), name)
    /**
     * A missing marker reads as null and fails the comparison, and a missing file has length 0, so
     * one absent file makes the model not ready.
     */
    fun ready(c: Context, id: String) = File(dir(c, id), "verified").readTextOrNull() == list.first { it.id == id }.hash &&
        list.first { it.id == id }.files.all { file(c, id, it).length() > 0 }
    fun validate(c: Context, id: String): Boolean {
        if (!ready(c, id)) return false
        val ok = runCatching {
            // Each line has the form "<hash>  <name>", split on two spaces with limit 2 so the
            // name stays whole; an empty list fails require.
            val lines = file(c, id, "installed.sha256").readLines(); require(lines.isNotEmpty())
            // Any missing file, malformed line or hash mismatch throws inside runCatching and
            // turns ok false.
            lines.all { val p = it.split("  ", limit = 2); require(p.size == 2 && sha256(file(c, id, p[1])) == p[0]); true }
        }.isSuccess
        if (!ok) {
            // Deleting the marker keeps ready false until the files are installed again.
            File(dir(c, id), "verified").delete(); Graph.prefs.edit().putString("model_${id}_state", "失败重试").putString("model_${id}_error", "模型校验失败，请重新下载").apply()
        }
        return ok
    }
    fun speakerHashBytes(c: Context): ByteArray {
        require(ready(c, "speaker"))
        // Converts the catalogue's hex hash to bytes, two hex digits per byte, so a 64-character
        // hash gives 32 bytes; require throws IllegalArgumentException when the model is not
        // ready.
        return list.first { it.id == "speaker" }.hash.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
    const val SPEAKER_FILE = "3dspeaker_speech_eres2net_base_sv_zh-cn_3dspeaker_16k.onnx"
    fun download(c: Context, id: String, cellular: Boolean = false) {
        // The whisper entry downloads only while the "fallback" preference is true.
        if (id == "whisper" && !Graph.prefs.getBoolean("fallback", false)) return
        // commit writes synchronously, so the state and the cleared pause flag are stored before
        // the job is queued.
        Graph.prefs.edit().putString("model_${id}_state", "下载中").putBoolean("model_${id}_paused", false).commit()
        // REPLACE cancels any job already queued for this id. Without cellular the job waits for
        // an unmetered network, and retries back off exponentially from 30 seconds.
        WorkManager.getInstance(c).enqueueUniqueWork("model_$id", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<ModelDownloadWorker>().setInputData(workDataOf("id" to id, "cellular" to cellular))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(if (cellular) NetworkType.CONNECTED else NetworkType.UNMETERED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build())
    }
    fun pause(c: Context, id: String) { Graph.prefs.edit().putBoolean("model_${id}_paused", true).putString("model_${id}_state", "未下载").commit(); WorkManager.getInstance(c).cancelUniqueWork("model_$id") }
}

/**
 * Returns the trimmed file text, or null when the file does not exist.
 */
fun File.readTextOrNull() = if (exists()) readText().trim() else null
