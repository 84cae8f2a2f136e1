/*
 * On any broadcast it receives, reschedules jobs. When boot resume is enabled (default true) and
 * recording is still wanted, it restarts recording with "RECOVER".
 */
package cn.elteren.recorder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RecoveryReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        Jobs.schedule(c)
        if (Graph.prefs.getBoolean("boot_resume", true) && Graph.prefs.getBoolean("wanted", false))
            RecordingService.tryStart(c, "RECOVER")
    }
}
