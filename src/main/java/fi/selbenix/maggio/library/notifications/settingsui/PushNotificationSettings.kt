/*
 * Reads and writes per-topic push choices kept on the user profile, falling back to each topic's
 * autoEnable default from the configuration.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.common.notifications.PushNotificationTopic
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.UserProfile

class PushNotificationSettings(
    private val userProfile: UserProfile,
    private val pushNotificationConfig: PushNotificationsConfiguration
) {

    private fun topicWithIdentifier(id: String): PushNotificationTopic? {
        return pushNotificationConfig.topics.find { it.id == id }
    }

    /**
     * Ids absent from the configuration are reported disabled; a stored override for the topic
     * wins over autoEnable.
     */
    fun isTopicEnabled(id: String): Boolean {
        val topic = topicWithIdentifier(id) ?: return false

        userProfile.pushTopicEnableOverrides?.let { overrides ->
            overrides[topic.id]?.let {
                return it
            }
        }

        return topic.autoEnable
    }

    /**
     * Builds a new map and assigns it back to the profile instead of mutating the existing one.
     * Any id is accepted, even one missing from the configuration.
     */
    fun setTopicEnabled(id: String, enabled: Boolean) {
        val existingOverrides = userProfile.pushTopicEnableOverrides
        val newOverrides = if (existingOverrides != null) {
            existingOverrides.toMutableMap()
        } else {
            mutableMapOf()
        }
        newOverrides[id] = enabled
        userProfile.pushTopicEnableOverrides = newOverrides
    }

    var areUserVisiblePushNotificationsEnabled: Boolean
        get() = userProfile.areUserVisiblePushNotificationsEnabled
        set(value) {
            userProfile.areUserVisiblePushNotificationsEnabled = value
        }
}
