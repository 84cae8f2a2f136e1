/*
 * Schedules the recorder's recurring WorkManager jobs and enqueues one-shot transcription and
 * summary work under fixed unique names. Every periodic job uses KEEP, so calling schedule again
 * leaves existing schedules and their timing alone. The unique name "transcription" ties
 * transcribe, transcribeNow and pauseTranscription together: the first queues a pass behind any
 * current one, the second replaces it, and the third cancels it.
 */
package cn.elteren.recorder

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object Jobs {
    fun schedule(c: Context) {
        // 15 minutes is WorkManager's minimum periodic interval.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork("watchdog", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<WatchdogWorker>(15, TimeUnit.MINUTES).build())
        // Retention waits for the device to be charging and idle, so runs can come later than
        // every 24 hours.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork("retention", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RetentionWorker>(24, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiresCharging(true).setRequiresDeviceIdle(true).build())
                .build())
        // Daily summary: hourly periodic that needs a network connection
        WorkManager.getInstance(c).enqueueUniquePeriodicWork("daily-summary", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SummaryWorker>(1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build())
        WorkManager.getInstance(c).enqueueUniquePeriodicWork("update-check", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<UpdateCheckWorker>(12, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build())
        // Backup retries with exponential backoff starting at 30 seconds when the worker asks to
        // retry.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork("text-backup", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<BackupWorker>(24, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build())
    }

    fun transcribe(c: Context) {
        // If the expedited quota is used up, the request runs as ordinary work rather than failing
        // to enqueue.
        val req = OneTimeWorkRequestBuilder<TranscriptionWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build()
        // APPEND_OR_REPLACE chains this pass after an existing one, or starts a fresh chain if the
        // existing one failed or was cancelled.
        WorkManager.getInstance(c).enqueueUniqueWork("transcription", ExistingWorkPolicy.APPEND_OR_REPLACE, req)
    }

    /** Replaces any pending or running transcription pass with a new one. */
    fun transcribeNow(c: Context) {
        val req = OneTimeWorkRequestBuilder<TranscriptionWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build()
        WorkManager.getInstance(c).enqueueUniqueWork("transcription", ExistingWorkPolicy.REPLACE, req)
    }

    /** Cancels the running pass and records the pause in prefs. */
    fun pauseTranscription(c: Context) {
        WorkManager.getInstance(c).cancelUniqueWork("transcription")
        // The progress counter at pause time is saved as transcribe_last_done, next to the pause
        // state and timestamp.
        val done = Graph.prefs.getInt("transcribe_done", 0)
        // The log gains one timestamp line and is trimmed to its last 30 lines.
        Graph.prefs.edit()
            .putString("transcribe_state", "paused_power")
            .putLong("transcribe_last_run", now())
            .putInt("transcribe_last_done", done)
            .putString("transcribe_log",
                (Graph.prefs.getString("transcribe_log", "")!!.lines() +
                    "${clock(now())}").takeLast(30).joinToString("\n")).apply()
    }

    /** One-shot summary job for [day]. */
    fun summary(c: Context, day: String? = null) {
        // Uses its own unique name so it never replaces the periodic daily-summary job; a null day
        // is sent as an empty string.
        WorkManager.getInstance(c).enqueueUniqueWork("summary-now", ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<SummaryWorker>()
                .setInputData(workDataOf("day" to (day ?: "")))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build())
    }
}
