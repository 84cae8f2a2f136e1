/*
 * Checks a JSON release manifest over HTTP, records any newer release in preferences, hands the
 * APK download to a unique WorkManager job, and installs the downloaded file through a
 * FileProvider content URI. Preferences are the shared state. check writes update_checked_at and
 * update_state. The download path updates the state. statusText reads these keys, plus the byte
 * counts and ETA, back for display. maybeCheck throttles calls to check, which fetches on
 * Graph.network and may chain into download, and install acts only once a file exists at apkFile.
 */
package cn.elteren.recorder

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.gson.Gson
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 应用更新：用 JSON 清单检查新版 + 后台下载 APK + 一键安装。
 */
object AppUpdate {

    const val MANIFEST_URL = "https://updates.example/app-release.json"

    /**
     * One client serves every fetchRelease call; a stalled connect gives up after 15 s and a
     * stalled read after 30 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS).build()

    /** APK 独立存放目录（不进视频选择器） */
    fun dir(c: Context): File = File(c.filesDir, "updates").apply { mkdirs() }
    /** 固定文件名 */
    fun apkFile(c: Context): File = File(dir(c), "app-release.apk")

    /** 拉取更新清单；失败返回 null */
    fun fetchRelease(): ReleaseInfo? = runCatching {
        // Connection errors, a non-2xx code raised by error(), and parse failures are all caught
        // by runCatching and become null.
        client.newCall(Request.Builder().url(Graph.prefs.getString("update_manifest_url", MANIFEST_URL)!!).build()).execute().use { r ->
            if (!r.isSuccessful) error("http ${r.code}")
            Gson().fromJson(r.body!!.string(), ReleaseInfo::class.java)
        }
    }.getOrNull()

    /** 已记录的新版本信息；未记录时返回 null */
    fun savedRelease(c: Context): ReleaseInfo? {
        val p = Graph.prefs
        // A stored code of 0 or less, including the default when nothing was saved, means no
        // release is recorded.
        val code = p.getInt("update_code", 0)
        if (code <= 0) return null
        // Missing string keys fall back to empty strings, so the rebuilt ReleaseInfo never carries
        // null text.
        return ReleaseInfo(code, p.getString("update_name", "")!!, p.getString("update_url", "")!!,
            p.getString("update_sha", "")!!, p.getLong("update_bytes_total", 0), p.getString("update_notes", "")!!)
    }

    /**
     * 定期检查（最多约每 6 小时一次）：有新版自动后台下载；已是最新则仅记录。失败写入状态。
     */
    fun maybeCheck(c: Context) {
        val last = Graph.prefs.getLong("update_checked_at", 0L)
        // The interval is 6 × 3 600 000 = 21 600 000 ms; a check at time t followed by a call at t
        // + 5 h returns without doing anything.
        if (now() - last < 6 * 3600_000L) return
        check(c, autoDownload = true)
    }

    /** 执行一次检查。autoDownload=true 时发现新版即后台下载（仅未计费网络）。 */
    fun check(c: Context, autoDownload: Boolean) {
        // The timestamp is written before the fetch, on the calling thread, so a failed check
        // still counts against the throttle in maybeCheck.
        Graph.prefs.edit().putLong("update_checked_at", now()).commit()
        Graph.network.execute {
            val rel = fetchRelease()
            // A null fetch or a non-positive versionCode is recorded as a failure with a
            // user-facing message.
            if (rel == null || rel.versionCode <= 0) {
                Graph.prefs.edit().putString("update_state", "失败重试")
                    .putString("update_error", "无法连接更新服务，请检查网络").commit()
                return@execute
            }
            // A manifest versionCode at or below this build's is reported as up to date and clears
            // the error; previously saved release keys stay as they were.
            if (rel.versionCode <= BuildConfig.VERSION_CODE) {
                Graph.prefs.edit().putString("update_state", "已是最新").putString("update_error", "").commit()
                return@execute
            }
            // 发现新版：记录清单
            Graph.prefs.edit().putInt("update_code", rel.versionCode).putString("update_name", rel.versionName)
                .putString("update_url", rel.apkUrl).putString("update_sha", rel.sha256)
                .putLong("update_bytes_total", rel.bytes).putString("update_notes", rel.notes)
                .putString("update_state", "发现新版").putString("update_error", "").commit()
            // Automatic downloads pass cellular = false, so they wait for an unmetered network.
            if (autoDownload) download(c, rel, cellular = false)
        }
    }

    /** 后台下载 APK；cellular=true 时任意网络可下，否则仅未计费网络。 */
    fun download(c: Context, rel: ReleaseInfo, cellular: Boolean) {
        // The state is set before enqueueing, so the display shows downloading even while the job
        // waits for its network constraint.
        Graph.prefs.edit().putString("update_state", "下载中").commit()
        val input = workDataOf(
            "url" to rel.apkUrl, "sha" to rel.sha256, "code" to rel.versionCode,
            "name" to rel.versionName, "bytes" to rel.bytes, "cellular" to cellular)
        // After a failed attempt, the job is retried with exponential backoff starting at 30 s.
        val req = OneTimeWorkRequestBuilder<UpdateDownloadWorker>()
            .setInputData(input)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(
                    if (cellular) NetworkType.CONNECTED else NetworkType.UNMETERED)
                .build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
        // REPLACE：重复入队时替换旧的下载任务
        WorkManager.getInstance(c).enqueueUniqueWork("app_update", ExistingWorkPolicy.REPLACE, req)
    }

    /** 安装已下载的 APK（一键；首次需允许本应用安装应用） */
    fun install(c: Context) {
        val f = apkFile(c)
        // Does nothing when no APK has been downloaded.
        if (!f.exists()) return
        // The authority is the package name plus ".fileprovider"; the read-URI grant lets the
        // installer open a file in private storage.
        val uri = FileProvider.getUriForFile(c, "${c.packageName}.fileprovider", f)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // FLAG_ACTIVITY_NEW_TASK allows starting the installer from a context that is not an
        // activity.
        c.startActivity(intent)
    }

    /** 更新区域展示文案 */
    fun statusText(c: Context): String {
        val p = Graph.prefs
        val state = p.getString("update_state", "未检查")!!
        val name = p.getString("update_name", "")
        val got = p.getLong("update_bytes", 0)
        val total = p.getLong("update_bytes_total", 0)
        // An ETA of -1, the default, is shown as still calculating.
        val eta = p.getLong("update_eta", -1)
        val checked = p.getLong("update_checked_at", 0)
        // Stays empty when no check has ever run.
        val checkedStr = if (checked > 0) " · 上次检查 " + Instant.ofEpochMilli(checked)
            .atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm")) else ""
        // The latest version name is appended only when one is known and the state is not up to
        // date; otherwise the last check time follows.
        val line1 = "当前 v${BuildConfig.VERSION_NAME} · $state" +
            if (!name.isNullOrBlank() && state != "已是最新") " · 最新 v$name" else checkedStr
        val line2 = when (state) {
            "下载中" -> "已下载 ${got / 1_000_000} / ${total / 1_000_000} MB · 预计剩余 " +
                (if (eta < 0) "计算中" else "${eta / 60}分${eta % 60}秒")
            "已下载待安装" -> "安装包已校验通过，点“安装新版”完成升级；首次安装需在系统提示里允许本应用安装应用。"
            "失败重试" -> p.getString("update_error", "")!!
            "发现新版" -> p.getString("update_notes", "")!!
            else -> "每 12 小时自动检查一次；也可点“检查更新”手动检查。"
        }
        return "$line1\n$line2"
    }
}
