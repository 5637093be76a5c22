/*
 * Both functions return at once below Android 8.0, where channels don't exist, and do nothing when
 * no NotificationManager service is returned.
 */
package fi.selbenix.maggio.library.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Sets up and removes the notification channels of the app.
 */
object NotificationUtils {
    /**
     * An alerting channel makes sound; a quiet one only shows the notification.
     */
    fun configureNotificationChannel(
        context: Context,
        notificationChannelId: String,
        notificationChannelName: String,
        isAlertingChannel: Boolean,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // IMPORTANCE_HIGH makes sound, while IMPORTANCE_LOW shows silently. Creating the same id
        // again does not raise an existing channel's importance.
        val importance = if (isAlertingChannel) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(notificationChannelId, notificationChannelName, importance)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun deleteNotificationChannel(context: Context, notificationChannelName: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // deleteNotificationChannel takes a channel id, so the value passed must be the id used
        // when creating the channel.
        context.getSystemService(NotificationManager::class.java)?.deleteNotificationChannel(notificationChannelName)
    }
}
