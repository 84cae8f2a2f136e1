// Stand-in for androidx.core's NotificationCompat (AndroidX is not served here): a builder over
// the platform Notification.Builder with only the members this app calls.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Icon

class NotificationCompat private constructor() {
    class Builder(private val context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setOnlyAlertOnce(once: Boolean) = apply { builder.setOnlyAlertOnce(once) }
        fun setAutoCancel(auto: Boolean) = apply { builder.setAutoCancel(auto) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        /**
         * Only a BigTextStyle is accepted, and only its text is copied; the AndroidX builder takes
         * any NotificationCompat.Style, such as InboxStyle or MessagingStyle.
         */
        fun setStyle(style: BigTextStyle) = apply { builder.setStyle(Notification.BigTextStyle().bigText(style.text)) }
        fun addAction(icon: Int, title: CharSequence, intent: PendingIntent?) = apply {
            builder.addAction(Notification.Action.Builder(if (icon == 0) null else Icon.createWithResource(context, icon), title, intent).build())
        }
        fun build(): Notification = builder.build()
    }

    class BigTextStyle {
        internal var text: CharSequence? = null
        fun bigText(text: CharSequence?) = apply { this.text = text }
    }

    companion object {
        const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC
    }
}
