/*
 * Creates the audiobook player notification channel once, with its ID and name taken from string
 * resources. configureNotificationChannel first asks NotificationManager for an existing channel
 * with that ID and returns early if it finds one; otherwise it creates the channel with low
 * importance. It is meant to be called before posting to the channel returned by
 * audiobookPlayerNotificationChannelId.
 */
package fi.selbenix.booklibraryui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import fi.selbenix.common.Log

object NotificationUtils {
    fun audiobookPlayerNotificationChannelId(context: Context): String {
        return context.getString(R.string.audiobooks_notification_channel_id)
    }

    fun configureNotificationChannel(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channelId = audiobookPlayerNotificationChannelId(context)

        // A failed lookup is logged and treated as no channel, so creation is attempted anyway
        // instead of the exception reaching the caller.
        val existingChannel: NotificationChannel? =
            runCatching {
                notificationManager.getNotificationChannel(channelId)
            }.recoverCatching { error ->
                Log.warn(error)
                // Ignore errors getting the notification channel
                null
            }.getOrNull()

        // Returning here keeps the user's existing settings for this channel in place.
        if (existingChannel != null) {
            // The notification channel already exists
            return
        }

        val notificationChannel =
            NotificationChannel(
                channelId,
                context.getString(R.string.audiobooksNotificationChannel),
                NotificationManager.IMPORTANCE_LOW,
            )
        notificationManager.createNotificationChannel(notificationChannel)
        notificationManager.getNotificationChannel(channelId)
    }
}
