/*
 * Downloads one model, chosen by the "id" input, into its model directory as a WorkManager worker,
 * reporting state, error text, byte count and time left through shared preferences keys of the
 * form model_<id>_*. doWork checks disk space and the expected hash, promotes itself to a
 * foreground notification, then streams the body into download.part, resuming from its length with
 * an HTTP Range request. The finished file must match the expected size and SHA-256 before it is
 * copied or untarred into a staging folder. Only then are the files renamed into place, checksum
 * files written and transcription jobs queued.
 */
package cn.elteren.recorder

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import okhttp3.Request
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

class ModelDownloadWorker(context: Context, parameters: WorkerParameters) :
    Worker(context, parameters) {
    override fun doWork(): Result {
        // Work enqueued without an id fails at once, before any preference is written.
        val id = inputData.getString("id") ?: return Result.failure()
        val model = Models.list.first { it.id == id }
        val preferences = Graph.prefs
        val directory = Models.dir(applicationContext, id)
        val partial = File(directory, "download.part")
        return try {
            // An install that is already complete only has its state and error reset, so nothing
            // is downloaded again.
            if (Models.ready(applicationContext, id)) {
                preferences.edit().putString("model_${id}_state", "已下载")
                    .putString("model_${id}_error", "").commit()
                return Result.success()
            }
            // Room for the rest of the download, the unpacked files and a safety margin.
            val needed = model.bytes - partial.length() + model.unpacked + 200_000_000L
            if (Graph.available() < needed) {
                setState(preferences, id, "失败重试", "空间不足，请清理后重试")
                return Result.failure()
            }
            // The expected hash is compared against the hex SHA-256 of the download, which is 64
            // characters long, so any other length blocks the download before any network use.
            if (model.hash.length != 64) {
                setState(preferences, id, "失败重试", "未核实校验值，下载已阻止")
                return Result.failure()
            }
            Channels.create(applicationContext)
            // get() blocks until the foreground notification is set up, so the transfer starts
            // only after it.
            setForegroundAsync(ForegroundInfo(310, NotificationCompat.Builder(applicationContext,
                Channels.MODELS).setSmallIcon(R.drawable.ic_mic).setContentTitle("正在下载 ${model.name}")
                .setContentText("录音正常，转写等待模型").setOngoing(true).build(),
                if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                else 0)).get()
            setState(preferences, id, "下载中", "")
            // Resume from the partial file when one exists.
            val request = Request.Builder().url(preferences.getString("model_${id}_url", model.url)!!).apply {
                if (partial.length() > 0) header("Range", "bytes=${partial.length()}-")
            }.build()
            ModelNetwork.client.newCall(request).execute().use { response ->
                if (response.code == 416) {
                    partial.delete()
                    throw IOException("range")
                }
                check(response.isSuccessful) { "http" }
                val resumed = response.code == 206
                // On a 206 the Content-Range must begin at the part file's length; for a 1000-byte
                // part the request asks "bytes=1000-" and the reply must start "bytes 1000-". A
                // 200 means the server sent the whole file, so the part file is deleted and
                // writing starts at 0.
                var offset = if (resumed) {
                    val header = response.header("Content-Range")
                    requireNotNull(header)
                    require(header.startsWith("bytes ${partial.length()}-"))
                    partial.length()
                } else {
                    partial.delete()
                    0L
                }
                var lastProgress = 0L
                val speedStart = now()
                val speedOffset = offset
                response.body!!.byteStream().use { input ->
                    RandomAccessFile(partial, "rw").use { file ->
                        file.seek(offset)
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Stopping or pausing returns success and keeps download.part, so a
                            // later run resumes from it.
                            if (isStopped || preferences.getBoolean("model_${id}_paused", false))
                                return Result.success()
                            val cellular = inputData.getBoolean("cellular", false)
                            // Unless the work was started with "cellular" set, leaving Wi-Fi
                            // aborts the transfer through the failure path.
                            if (!cellular && network(applicationContext) != "Wi-Fi")
                                throw IOException("wifi")
                            val read = input.read(buffer)
                            if (read < 0) break
                            file.write(buffer, 0, read)
                            offset += read
                            // Publish progress and estimated time left at most once a second.
                            if (now() - lastProgress > 1000) {
                                lastProgress = now()
                                // Speed covers only this run's bytes. Example: 5,000,000 bytes in
                                // 2,000 ms gives 2,500,000 bytes per second; the eta value is then
                                // the bytes left divided by this, in seconds, or -1 while speed is
                                // 0.
                                val speed = (offset - speedOffset) * 1000 /
                                    (now() - speedStart).coerceAtLeast(1)
                                preferences.edit().putLong("model_${id}_bytes", offset)
                                    .putLong("model_${id}_eta", if (speed > 0)
                                        (model.bytes - offset) / speed else -1).apply()
                            }
                        }
                        // Flushes the written data to storage before the size and hash are
                        // checked.
                        file.fd.sync()
                    }
                }
                require(partial.length() == model.bytes && sha256(partial) == model.hash) { "checksum" }
                val staging = File(directory, "stage")
                staging.deleteRecursively()
                staging.mkdirs()
                if (!model.url.endsWith("tar.bz2")) {
                    partial.copyTo(File(staging, model.files.single()), overwrite = true)
                } else {
                    TarArchiveInputStream(BZip2CompressorInputStream(partial.inputStream()
                        .buffered(8192))).use { tar ->
                        while (true) {
                            val entry = tar.nextTarEntry ?: break
                            // Archive paths are stripped to the bare file name. Only regular files
                            // listed in model.files are extracted, each from 1 byte up to
                            // 1,500,000,000 bytes.
                            val name = entry.name.substringAfterLast('/')
                            if (entry.isFile && name in model.files) {
                                require(entry.size in 1..1_500_000_000L)
                                File(staging, name).outputStream().use { tar.copyTo(it) }
                            }
                        }
                    }
                }
                // Every file must be present and non-empty before any is moved, so the model
                // directory does not get only part of a new file set.
                model.files.forEach { require(File(staging, it).length() > 0) }
                model.files.forEach { file ->
                    check(File(staging, file).renameTo(File(directory, file)))
                }
                // Writes one "hash  name" line per installed file, then the downloaded file's hash
                // into "verified".
                File(directory, "installed.sha256").writeText(model.files.joinToString("\n") {
                    "${sha256(File(directory, it))}  $it"
                })
                File(directory, "verified").writeText(model.hash)
                staging.deleteRecursively()
                partial.delete()
                setState(preferences, id, "已下载", "")
                preferences.edit().putLong("model_${id}_bytes", model.bytes).commit()
                Jobs.transcribe(applicationContext)
                Result.success()
            }
        } catch (_: Throwable) {
            // A stop that raises an exception is not reported as a failure.
            if (isStopped) return Result.success()
            setState(preferences, id, "失败重试", "网络、空间或校验失败；保留断点，可重试")
            // A part file that is already full size failed its check or unpacking, so it is
            // removed and the next attempt starts again from zero.
            if (partial.exists() && partial.length() >= model.bytes) partial.delete()
            // Attempts 0 and 1 retry; the third failure ends the work, and for "sense" also stores
            // a failure count of 3.
            if (runAttemptCount < 2) Result.retry()
            else {
                if (id == "sense") {
                    preferences.edit().putInt("sense_download_failures", 3)
                        .commit()
                }
                Result.failure()
            }
        }
    }

    private fun setState(
        preferences: SharedPreferences,
        id: String,
        state: String,
        error: String,
    ) {
        // commit() writes synchronously, so the new state is saved before doWork goes on.
        preferences.edit().putString("model_${id}_state", state)
            .putString("model_${id}_error", error).commit()
    }
}
