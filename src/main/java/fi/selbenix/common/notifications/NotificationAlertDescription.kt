/*
 * Wraps a push payload's string map as a Parcelable alert whose getters read fixed keys. Instances
 * come only from create, which catches the failure thrown when neither title nor body exists, logs
 * it and returns null. The companion also lists the keys this type reads.
 */
package fi.selbenix.common.notifications

import android.os.Parcelable
import fi.selbenix.common.Log
import kotlinx.parcelize.Parcelize

private typealias Keys = NotificationAlertDescription.Companion

@Parcelize
public class NotificationAlertDescription private constructor(val data: Map<String, String>) : Parcelable {

    public val title: String? get() = data["title"]
    public val body: String? get() = data["body"]
    public val publisherItemId: String? get() = data[Keys.KEY_PUBLISHER_ITEM_ID]
    public val externalBrowserUrl: String? get() = data[Keys.KEY_EXTERNAL_BROWSER_URL]
    public val tabId: String? get() = data[Keys.KEY_TAB_ID]

    // Prefer the publisher item ID's hash as the notification ID, otherwise fall back to the title's hash, or zero
    public val notificationIdentifier: Int get() = if (publisherItemId != null) {
        publisherItemId?.hashCode() ?: 0
    } else {
        title?.hashCode() ?: 0
    }

    init {
        // Throws IllegalStateException, which create turns into a null result.
        check(title != null || body != null)
    }

    public companion object : PushNotificationDataHandlerDataKeyProvider {
        public const val KEY_PUBLISHER_ITEM_ID = "publisher-item-id"
        public const val KEY_EXTERNAL_BROWSER_URL = "external-browser-url"
        public const val KEY_TAB_ID = "tab-id"

        /**
         * Must match the keys the getters read, "title" and "body" included, or those values may
         * never reach data.
         */
        override val dataKeys: List<String> = listOf(
            "title",
            "body",
            KEY_PUBLISHER_ITEM_ID,
            KEY_EXTERNAL_BROWSER_URL,
            KEY_TAB_ID
        )

        /**
         * For example, a map holding only "tab-id" fails the init check, so this logs and returns
         * null.
         */
        public fun create(data: Map<String, String>): NotificationAlertDescription? = try {
            NotificationAlertDescription(data)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

}
