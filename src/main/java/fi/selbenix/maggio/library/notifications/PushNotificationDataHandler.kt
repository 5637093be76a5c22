/*
 * handleNotification drops null values from the message data and reads an alert description from
 * it. When the data is a valid issue bookmark, it also reads a bookmark description. It then posts
 * a notification whose tap intent carries every remaining value as a string extra. The
 * notification id is also the PendingIntent request code, so a message with the same id replaces
 * both the shown notification and its intent.
 */
package fi.selbenix.maggio.library.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.maggio.library.ui.IntentSource

/**
 * Shows the notification of a push message. Tapping it opens [activityClass] with the message's
 * data as extras, which route to the article, edition page, tab or link of the message.
 */
class PushNotificationDataHandler(private val context: Context) {
    fun handleNotification(
        data: Map<String, String?>,
        channelIdRes: Int,
        smallIconRes: Int,
        activityClass: Class<*>,
        flags: Int,
    ) {
        // A key with a null value is treated as absent by everything below.
        val values = data.entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
        val alert = NotificationAlertDescription.create(values)
        val bookmark = if (NotificationIssueBookmarkDescription.isValidIssueBookmark(values)) {
            NotificationIssueBookmarkDescription.create(values)
        } else {
            null
        }
        // The title falls back to the app label, but that alone is not enough: a message needs a
        // body or an alert title to be shown.
        val body = alert?.body ?: bookmark?.body
        val title = alert?.title ?: context.applicationInfo.loadLabel(context.packageManager).toString()
        if (body == null && alert?.title == null) {
            Log.warn("Push message without text: ${values.keys}")
            return
        }

        // NEW_TASK is added to the caller's flags because the activity is started from outside any
        // activity.
        val intent = Intent(context, activityClass).addFlags(flags or Intent.FLAG_ACTIVITY_NEW_TASK)
        for ((key, value) in values) {
            intent.putExtra(key, value)
        }
        // The edition page is read as a number.
        bookmark?.issuePage?.let { intent.putExtra(NotificationIssueBookmarkDescription.KEY_ISSUE_PAGE, it) }
        // Lets the opened activity tell that the intent came from a notification.
        intent.putExtra("intent-source", IntentSource.NOTIFICATION)
        alert?.let { intent.putExtra("notification_description", it) }

        // Without an alert identifier, equal data maps give equal ids, so a repeated message
        // replaces its earlier notification.
        val notificationId = alert?.notificationIdentifier ?: values.hashCode()
        // FLAG_UPDATE_CURRENT writes this message's extras into an existing PendingIntent with the
        // same request code. FLAG_IMMUTABLE keeps them fixed once sent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // On Android 8.0 and up, the channel must have been created with this same resource string
        // as its id.
        val notification = NotificationCompat.Builder(context, context.getString(channelIdRes))
            .setSmallIcon(smallIconRes)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // Without notification permission, posting throws and the message is dropped after a
        // warning.
        try {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        } catch (e: SecurityException) {
            Log.warn("Notifications are not allowed: $e")
        }
    }
}
