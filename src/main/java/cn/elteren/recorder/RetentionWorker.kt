/*
 * WorkManager job that runs the shared database cleanup, then reports success so the work is not
 * retried.
 */
package cn.elteren.recorder

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** 保留策略清理任务 */
class RetentionWorker(c: Context, p: WorkerParameters): Worker(c, p) {
    override fun doWork(): Result {
        Graph.db.cleanup()
        return Result.success()
    }
}
