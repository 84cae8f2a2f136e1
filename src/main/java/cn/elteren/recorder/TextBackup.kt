/*
 * Reads backup settings from Graph.prefs and the token from Graph.secrets, queues uploads through
 * WorkManager, and uploads one day's text. enqueue adds a network-constrained BackupWorker request
 * to the unique "text-backup-now" chain. backupDay collects the day's finished segments and brief,
 * converts them to JSON with Gson, seals the bytes with Graph.crypto and POSTs them to url() with
 * a bearer token. Each outcome is written to the backup_last_* prefs, and lastInfo turns those
 * prefs into a display line.
 */
package cn.elteren.recorder

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 按天将已完成的转写文本与摘要加密后备份到远端。 */
object TextBackup {
    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    fun enabled(): Boolean = Graph.prefs.getBoolean("backup_enabled", false)
    fun url(): String = Graph.prefs.getString("backup_url", DEFAULT_URL) ?: DEFAULT_URL
    fun token(): String = Graph.secrets.getString("backup_token", "") ?: ""
    /**
     * Creates a random UUID on the first call and stores it, so later calls, including both calls
     * inside backupDay, return the same id.
     */
    fun deviceId(): String {
        val old = Graph.prefs.getString("backup_device_id", "")
        if (!old.isNullOrBlank()) return old
        val id = UUID.randomUUID().toString()
        Graph.prefs.edit().putString("backup_device_id", id).apply()
        return id
    }

    fun lastInfo(): String {
        val day = Graph.prefs.getString("backup_last_day", "")
        val at = Graph.prefs.getLong("backup_last_time", 0L)
        val status = Graph.prefs.getString("backup_last_status", "")
        // backup_last_time is written only after a successful upload, so a device that has only
        // failed still gets the not-yet-backed-up text.
        if (at == 0L) return "尚未备份过"
        // For example, a success at 14:05 on 3 March for day "2024-03-03" gives "上次备份 03-03
        // 14:05（2024-03-03） · 成功".
        val time = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
        return "上次备份 " + time + (if (!day.isNullOrBlank()) "（$day）" else "") + (if (!status.isNullOrBlank()) " · $status" else "")
    }

    fun enqueue(day: String?) {
        if (!enabled()) return
        // A null day is sent to the worker as an empty string.
        val input = Data.Builder().put("day", day ?: "").build()
        val req = OneTimeWorkRequest.Builder(BackupWorker::class.java)
            .setInputData(input)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE puts a new request behind any pending "text-backup-now" work, so uploads
        // run one at a time. If that chain already failed or was cancelled, the new request
        // replaces it instead of failing too.
        WorkManager.getInstance(Graph.context).enqueueUniqueWork("text-backup-now", ExistingWorkPolicy.APPEND_OR_REPLACE, req)
    }

    /**
     * Returns true only after a 2xx response. It returns false without any network call when
     * backup is disabled or the token is blank. OkHttp's execute blocks, so this must run off the
     * main thread.
     */
    fun backupDay(day: String): Boolean {
        if (!enabled()) return false
        val tk = token()
        if (tk.isBlank()) {
            Graph.prefs.edit().putString("backup_last_status", "未填备份密钥").apply()
            return false
        }
        return runCatching {
            // Only segments whose status is "done" and whose text is not blank are uploaded.
            val segs = Graph.db.segments(day).filter { it.status == "done" && it.text.isNotBlank() }
            val brief = Graph.db.brief(day)?.json ?: ""
            // linkedMapOf keeps the key order in the JSON. A day with no brief sends "" for brief.
            val payload = linkedMapOf(
                "day" to day,
                "device" to deviceId(),
                "segments" to segs.map { mapOf("id" to it.id, "start" to it.start, "end" to it.end, "speaker" to it.speaker, "text" to it.text) },
                "brief" to brief
            )
            val sealed = Graph.crypto.seal(gson.toJson(payload).toByteArray(Charsets.UTF_8))
            val req = Request.Builder().url(url())
                .header("Authorization", "Bearer $tk")
                .header("X-Device", deviceId())
                .header("X-Date", day)
                .post(sealed.toRequestBody("application/octet-stream".toMediaType()))
                .build()
            // use closes the response. A non-2xx code throws, so runCatching records a status such
            // as "http 500" and returns false.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("http ${resp.code}")
                Graph.prefs.edit().putString("backup_last_day", day).putLong("backup_last_time", now()).putString("backup_last_status", "成功").apply()
            }
            true
        }.getOrElse {
            // getOrElse catches any Throwable, including database or crypto errors. A message-less
            // error falls back to a generic network text.
            Graph.prefs.edit().putString("backup_last_status", "失败：${it.message ?: "网络异常"}").apply()
            false
        }
    }

    const val DEFAULT_URL = "https://app.example/backup"
}
