/*
 * Opens a news article named by the "publisher-item-id" extra of an incoming intent by passing it
 * to NewsArticleOpener, together with a navigation source taken from other extras.
 * checkArticleFromIntent and getPublisherItemIdFromIntent read the same key as
 * openArticleFromIntent, so a caller can test the intent, open the article and read the id again
 * later. The caller gets the result only through the completion callback, which runs after a
 * failure toast when the article could not be opened.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.widget.Toast
import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.ui.IntentSource
import fi.selbenix.maggio.library.ui.NavigationSource

internal class IntentArticleOpener(
    private val context: Context,
    private val newsArticleOpener: NewsArticleOpener
) {

    fun checkArticleFromIntent(intent: Intent): Boolean {
        val bundle = intent.extras ?: return false
        return bundle.getString("publisher-item-id") != null
    }

    fun getPublisherItemIdFromIntent(intent: Intent): String? {
        val bundle = intent.extras ?: return null
        return bundle.getString("publisher-item-id")
    }

    fun openArticleFromIntent(intent: Intent, completion: (Boolean) -> Unit) {
        val bundle = intent.extras
        if (bundle == null) {
            completion(false)
            return
        }

        val articleId = bundle.getString("publisher-item-id")
        if (articleId == null) {
            completion(false)
            return
        }

        // From API 33 the typed getParcelable is used; older versions read the value untyped and
        // use a safe cast, so a value of another type gives null instead of throwing.
        val notificationDescription = if (Build.VERSION.SDK_INT >= 33) {
            bundle.getParcelable("notification_description", NotificationAlertDescription::class.java)
        } else {
            @Suppress("DEPRECATION")
            bundle.getParcelable<Parcelable>("notification_description") as? NotificationAlertDescription
        }

        @Suppress("DEPRECATION")
        val intentSource = bundle.get("intent-source") as? IntentSource

        // With no intent-source extra, a saved-article-source NavigationSource is used if present;
        // otherwise the open counts as a push notification carrying the description's data, or an
        // empty map when no description was parcelled.
        val navigationSource: NavigationSource = when (intentSource) {
            @Suppress("DEPRECATION")
            null -> bundle.get("saved-article-source") as? NavigationSource
                ?: NavigationSource.PushNotification(notificationDescription?.data ?: mapOf())
            IntentSource.NOTIFICATION -> NavigationSource.PushNotification(notificationDescription?.data ?: run {
                Log.warn("Notification intent but no KEY_NOTIFICATION_DESCRIPTION found")
                mapOf()
            })
            IntentSource.UNIVERSAL_LINK -> NavigationSource.UniversalLink
        }

        newsArticleOpener.openArticleId(
            id = articleId,
            groupId = null,
            navigationSource = navigationSource,
            shouldExtractLinks = false,
            updateFrontTab = false,
        ) { success ->
            if (!success) {
                // The toast only tells the user about the failure; completion still receives the
                // same flag so the caller can record it.
                Toast.makeText(context, "Unable to download article", Toast.LENGTH_SHORT).show()
            }

            completion(success)
        }
    }

}
