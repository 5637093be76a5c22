/*
 * Receives Firebase messages and token refreshes. Messages go straight to the shared notifications
 * manager. A new token is stored under TOKEN_KEY, and a different earlier token under
 * PENDING_FOR_DEREGISTER_TOKEN_KEY; PushNotificationRegisterer reads these keys back. The manager
 * is then asked to update registration.
 */
package fi.selbenix.maggio.library.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Provider

class RichiePushFirebaseMessagingService : FirebaseMessagingService() {

    private val notificationsManager = Provider.static.notificationsManager

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        notificationsManager.processMessage(remoteMessage)
    }

    override fun onNewToken(token: String) {
        val preferences = AndroidVersionUtils.legacyPreferences(this)
        val previousToken = preferences.getString(TOKEN_KEY, null)
        val editor = preferences.edit()
        editor.putString(TOKEN_KEY, token)
        if (previousToken != token) {
            // With no previous token this puts null, which SharedPreferences treats as removing
            // the key.
            editor.putString(PENDING_FOR_DEREGISTER_TOKEN_KEY, previousToken)
        }
        editor.apply()

        notificationsManager.updateRegistration()
    }

    companion object {
        const val TOKEN_KEY = "push_instance_token"
        const val PENDING_FOR_DEREGISTER_TOKEN_KEY = "pending_token"
    }
}
