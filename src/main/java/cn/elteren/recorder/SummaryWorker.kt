/*
 * Background job that turns finished transcripts into daily briefs. It collects candidate days
 * from done segments and skips days still being processed. It calls BriefGenerator for each
 * remaining day in order. The first failure stores a failed or queued brief and ends the run, and
 * transient errors allow up to two retries.
 */
package cn.elteren.recorder

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.time.LocalTime

class SummaryWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
    override fun doWork(): Result {
        // Without a stored credential the job ends as success, so WorkManager does not retry it.
        if (Graph.secrets.getString("service_credential", "").isNullOrBlank()) return Result.success()
        val day = inputData.getString("day").orEmpty(); val hour = LocalTime.now().hour
        // Candidates have a done segment and no done brief, and a given input day narrows them to
        // that day. Days before key_since, compared as strings, need backfill approval. Today
        // qualifies only when requested, when recording is stopped, after 21:00, or after 18:00
        // while paused.
        val candidates = Graph.db.segments().filter { it.status == "done" }.map { dateOf(it.start) }.distinct().filter { d ->
            (day.isEmpty() || day == d) && Graph.db.brief(d)?.status != "done" &&
                (d >= dateOf(Graph.prefs.getLong("key_since", now())) || Graph.prefs.getBoolean("backfill_approved", false)) &&
                (d != today() || day.isNotEmpty() || Graph.state() == "stopped" || hour >= 21 || Graph.state() == "paused" && hour >= 18)
        }
        for (d in candidates) {
            // A day with pending segments, or with chunks in writing, vad or queued status, waits
            // for a later run.
            if (Graph.db.segments(d).any { it.status == "pending" } || Graph.db.chunks().any {
                    dateOf(it.start) == d && it.status in listOf("writing", "vad", "queued") }) continue
            val engineName = Graph.prefs.getString("engine", "")!!
            if (engineName.contains("Whisper") && Graph.prefs.getFloat("asr_rtf", 0f) > 1f && Graph.db.segments().any { it.status == "pending" }) continue
            try {
                BriefGenerator.generate(applicationContext, d)
            } catch (failure: SummaryFailure) {
                val message = when (failure.status) {
                    401 -> "key 无效，请去设置检查"
                    402 -> "账户余额不足，请检查服务账户"
                    429 -> "请求过于频繁，正在退避重试"
                    else -> "摘要服务暂时不可用，请重试"
                }
                Graph.db.brief(d, "", "failed", message)
                // A 429 or 5xx error retries while runAttemptCount is 0 or 1. On the third
                // attempt, or for 401 and 402, the job ends as success and keeps the failed brief.
                val retryable = failure.status == 429 || failure.status >= 500
                return if (retryable && runAttemptCount < 2) Result.retry() else Result.success()
            } catch (e: Throwable) {
                Graph.db.brief(d, "", "queued", "无网络或响应格式异常，等待重试")
                return if (runAttemptCount < 2) Result.retry() else Result.success()
            }
        }
        return Result.success()
    }
}
