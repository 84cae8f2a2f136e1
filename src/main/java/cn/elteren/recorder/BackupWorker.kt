/*
 * Runs as a WorkManager job that backs up transcripts through TextBackup, for the "day" in its
 * input data or else for today and yesterday, and succeeds at once when backup is disabled.
 */
package cn.elteren.recorder

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.time.LocalDate

/** 备份指定日期的文字稿；未指定时备份今天和昨天。失败时重试，第 2 次尝试起不再重试。 */
class BackupWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
    override fun doWork(): Result {
        if (!TextBackup.enabled()) return Result.success()
        val d = inputData.getString("day").orEmpty()
        val days = if (d.isNotBlank()) listOf(d) else listOf(today(), LocalDate.now().minusDays(1).toString())
        var ok = true
        // Every day is attempted even after an earlier one fails.
        for (day in days) if (!TextBackup.backupDay(day)) ok = false
        // Once runAttemptCount reaches 2, the job ends as success even if a day failed.
        return if (ok || runAttemptCount >= 2) Result.success() else Result.retry()
    }
}
