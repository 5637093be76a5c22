/*
 * Keeps the push-notification settings screen and the stored settings in step. Each user change is
 * logged to analytics, written to PushNotificationSettings, followed by a registration update in
 * NotificationsManager, and then a fresh ViewModel is sent to the one listener. viewModel() builds
 * display state from the stored settings combined with the configuration's topic list.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.analytics.onMasterSwitchChange
import fi.selbenix.maggio.library.analytics.onTopicDidChangeSelection
import fi.selbenix.maggio.library.notifications.NotificationsManager

class PushNotificationSettingsInteractor(private val notificationsManager : NotificationsManager, private val pushSettings : PushNotificationSettings, private val pushNotificationConfig : PushNotificationsConfiguration) {
    public data class ViewModel(
            public val masterSwitchOn : Boolean,
            public val topicsDescription : String,
            public val topics : List<Topic>)

    public data class Topic(
            public val id : String,
            public val name : String,
            public val description : String?,
            public val checked : Boolean,
            public val enabled : Boolean)

    interface Listener {
        fun onViewModelUpdate(viewModel : ViewModel)
    }

    /**
     * Holds a single listener; a second addListener call replaces the first.
     */
    private var listener : Listener? = null

    private fun postViewModelUpdate() {
        val l = listener ?: return
        l.onViewModelUpdate(viewModel())
    }

    private fun updateRegistration() {
        notificationsManager.updateRegistration()
    }

    public fun addListener(listener : Listener) {
        this.listener = listener
        // Posts the current state immediately so a new listener can start from it.
        postViewModelUpdate()
    }

    public fun setMasterSwitchEnabled(enabled : Boolean) {
        onMasterSwitchChange(enabled)

        pushSettings.areUserVisiblePushNotificationsEnabled = enabled
        updateRegistration()
        postViewModelUpdate()
    }

    public fun setTopicEnabled(identifier : String, enabled : Boolean) {
        onTopicDidChangeSelection(identifier, enabled)

        pushSettings.setTopicEnabled(identifier, enabled)
        updateRegistration()
        postViewModelUpdate()
    }

    public fun viewModel(): ViewModel {
        val pushEnabled = pushSettings.areUserVisiblePushNotificationsEnabled

        // Topics with a null or empty name are dropped, which is what makes name!! below hold;
        // configured names "News", "" and null yield one Topic.
        val topics = pushNotificationConfig.topics.filter { it.name?.isNotEmpty() ?: false }.map { t ->
            val topicEnabled = pushSettings.isTopicEnabled(t.id)
            // enabled carries the master switch value, so with the master off every topic is
            // disabled while checked keeps its stored value.
            Topic(t.id, t.name!!, t.description, topicEnabled, pushEnabled)
        }

        return ViewModel(pushEnabled, pushNotificationConfig.topicsDescription, topics)
    }
}
