/*
 * Runs one update check: it fetches the release manifest, compares its versionCode with this
 * build's, and records the outcome in prefs. A failed fetch only stamps update_checked_at. A newer
 * release stores its fields, marks the state, clears update_error and starts a download. Every
 * path returns success, so WorkManager never retries this work.
 */
package cn.elteren.recorder

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** 更新检查 worker：查清单→有新版→后台下载。
 *  只在 prefs 里记状态。*/
class UpdateCheckWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val rel = AppUpdate.fetchRelease()          // 同步版，worker 线程本来就跑在后台
        if (rel == null) {                          // 网络/清单问题：记一笔检查时间
            Graph.prefs.edit().putLong("update_checked_at", now()).apply()
            return Result.success()                 // 不 retry
        }
        // A versionCode at or below this build's counts as up to date.
        if (rel.versionCode <= BuildConfig.VERSION_CODE) {
            // 已是最新
            Graph.prefs.edit()
                .putString("update_state", "已是最新")
                .putLong("update_checked_at", now())
                .commit()
            return Result.success()
        }
        // 有新版：记清单、标「发现新版」、立刻起下载
        Graph.prefs.edit()
            .putInt("update_code", rel.versionCode)
            .putString("update_name", rel.versionName)
            .putString("update_url", rel.apkUrl)
            .putString("update_sha", rel.sha256)
            .putLong("update_bytes_total", rel.bytes)
            .putString("update_notes", rel.notes)
            .putString("update_state", "发现新版")
            .putString("update_error", "")
            .putLong("update_checked_at", now())
            .commit()
        // commit writes synchronously, so the stored release details are in place before the
        // download starts.
        AppUpdate.download(applicationContext, rel, false)
        return Result.success()
    }
}
