package fi.selbenix.common.notifications

/** Names the push notification data keys a handler reads. */
interface PushNotificationDataHandlerDataKeyProvider {
    val dataKeys: List<String>
}
