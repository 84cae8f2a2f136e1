/*
 * Restarts the recording service with the RECOVER action when the saved "wanted" flag is set but
 * the service is not alive.
 */
package cn.elteren.recorder

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** 看门狗：用户仍想录音而录音服务不在时，重新拉起服务。 */
class WatchdogWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
    override fun doWork(): Result {
        if (Graph.prefs.getBoolean("wanted", false) && !RecordingService.alive) RecordingService.tryStart(applicationContext, "RECOVER")
        // Success is returned whether or not a restart was needed.
        return Result.success()
    }
}
