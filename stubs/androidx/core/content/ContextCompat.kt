// Stand-in for androidx.core's ContextCompat (AndroidX is not served by the registries here):
// only the members this app calls, forwarding to the platform APIs they wrap.
package androidx.core.content

import android.content.Context
import android.content.Intent
import android.os.Process

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())

    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
