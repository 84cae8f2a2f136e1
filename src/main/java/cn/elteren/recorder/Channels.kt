/*
 * Registers the app's four notification channels and posts alert notifications that reopen the
 * main screen; alert registers the channels itself, so it works even if create was never called
 * elsewhere.
 */
package cn.elteren.recorder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

object Channels {
    const val RECORD = "recording"
    const val ALERT = "alerts"
    const val MODELS = "models"
    const val UPDATES = "updates"

    fun create(c: Context) {
        val mgr = c.getSystemService(NotificationManager::class.java)
        // Re-registering existing channel ids does not duplicate them, which lets alert call
        // create on every post.
        mgr.createNotificationChannels(listOf(
            NotificationChannel(RECORD, "录音状态", NotificationManager.IMPORTANCE_LOW)
                .apply { lockscreenVisibility = Notification.VISIBILITY_PUBLIC },
            NotificationChannel(ALERT, "录音提醒", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(MODELS, "模型下载", NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(UPDATES, "应用更新", NotificationManager.IMPORTANCE_DEFAULT),
        ))
    }

    /** ALERT 渠道通知，点击打开主界面。 */
    fun alert(c: Context, id: Int, text: String) {
        create(c)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every alert share one PendingIntent;
        // FLAG_IMMUTABLE is required on Android 12 and later.
        val pi = PendingIntent.getActivity(
            c, 0, Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(c, ALERT)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle("随身录音")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        c.getSystemService(NotificationManager::class.java).notify(id, n)
    }
}
