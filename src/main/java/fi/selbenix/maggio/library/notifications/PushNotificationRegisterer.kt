/*
 * Keeps the backend's push registration in step with the device's Firebase token, the topics the
 * user has enabled, and the app and OS versions. The constructor loads the last stored token and
 * active topic list, then calls updateRegistrationIfNeeded on each emission of the user profile's
 * tokenObservable; outside code can call that method too. Each pass compares the in-memory token
 * and topics with the stored token and the topics derived from the configuration. It also checks
 * versions and sender id against values saved in preferences, registers when anything differs, and
 * deregisters a token that RichiePushFirebaseMessagingService left pending.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.sendNotificationsSubscriptionStatus
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.disposables.CompositeDisposable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

public class PushNotificationRegisterer(
    private val context: Context,
    private val userProfile: UserProfile,
    private val pushNotificationConfigProvider: PushNotificationConfigProvider,
    private val preferences: SharedPreferences,
    private val notificationRequestHandler: NotificationRequestHandler,
    private val appInstallIdentifier: AppInstallIdentifier,
) {

    private val disposeBag = CompositeDisposable()

    // Last known push token and active topics
    private var currentToken: String? = null
    /**
     * Topic ids last reported, compared with a freshly derived list to detect topic changes.
     */
    private var currentActiveTopics = listOf<String>()
    /**
     * External user id seen on the previous update; null until the first pass.
     */
    private var currentExternalUserId: String? = null
    /**
     * Guards sendInitialStatusIfNotSent so the startup status reaches analytics at most once per
     * instance.
     */
    private var initialStatusSentToAnalytics = false

    init {
        // Seeding from preferences means a token already stored at startup does not count as
        // changed on the first update unless its derived topics differ.
        currentToken = preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)
        pushNotificationConfigProvider.getPushNotificationConfig()?.let {
            currentActiveTopics = currentActiveTopicsFromConfig(it)
        }
        userProfile.tokenObservable.subscribeBy {
            updateRegistrationIfNeeded()
        }.disposeIn(disposeBag)
    }

    /**
     * Derives the topic ids to subscribe: a topic is kept when its id is non-null, the settings
     * report it enabled, and either it has no name or user-visible notifications are on. For
     * example, a named enabled topic is dropped while the user-visible switch is off, but an
     * enabled topic with a null name stays.
     */
    private fun currentActiveTopicsFromConfig(
        pushNotificationConfiguration: PushNotificationsConfiguration
    ): List<String> {
        val userProfile = userProfile ?: return emptyList()
        val settings = PushNotificationSettings(userProfile, pushNotificationConfiguration)
        val userVisiblePushNotificationsEnabled = settings.areUserVisiblePushNotificationsEnabled
        return pushNotificationConfiguration.topics.mapNotNull { topic ->
            if (topic.id == null) {
                // Topics with a null id are only logged here; mapNotNull then drops them.
                Log.warn("null topic or null id found")
            }
            topic.id?.takeIf { id ->
                val topicEnabled = settings.isTopicEnabled(id)
                topicEnabled && (topic.name == null || userVisiblePushNotificationsEnabled)
            }
        }
    }

    /**
     * Sends the same payload shape as registerToken but with an empty topics array and no sender
     * id, so the given token is reported with no topics. A JSONException is logged and nothing is
     * sent.
     */
    private fun deregisterToken(
        token: String,
        appId: String,
        userAgent: String?,
        version: String,
        notificationRequestHandler: NotificationRequestHandler,
        externalUserId: String?,
        enabled: Boolean,
    ) {

        val topics = JSONArray()

        val jsonObject = try {
            JSONObject().apply {
                put("app_id", appId)
                put("app_install_id", appInstallIdentifier.id)
                put("firebase_registration_id", token)
                userAgent?.let { put("user_agent", it) }
                put("topics", topics)
                put("version", version)
                externalUserId?.let { put("external_user_id", it) }
                put("notifications_enabled", enabled)
            }
        } catch (e: JSONException) {
            Log.error(e)
            return
        }
        Log.info("Deregistering push notification topics for token '$token'")
        notificationRequestHandler.deregisterToken(jsonObject)
    }

    private fun registerToken(
        token: String,
        senderId: String,
        appId: String,
        userAgent: String?,
        topics: List<String>,
        version: String,
        notificationRequestHandler: NotificationRequestHandler,
        externalUserId: String?,
        enabled: Boolean,
    ) {

        val topicsArray = JSONArray(topics)

        val jsonObject = try {
            JSONObject().apply {
                put("app_id", appId)
                put("app_install_id", appInstallIdentifier.id)
                put("firebase_registration_id", token)
                put("firebase_sender_id", senderId)
                userAgent?.let { put("user_agent", it) }
                put("topics", topicsArray)
                put("version", version)
                externalUserId?.let { put("external_user_id", it) }
                put("notifications_enabled", enabled)
            }
        } catch (e: JSONException) {
            Log.error(e)
            return
        }
        Log.info("Registering push notification topics '$topics' for token '$token'")
        notificationRequestHandler.registerToken(jsonObject)
    }

    /**
     * The flag is set even when there is no token yet, so a token that arrives later is reported
     * through the change path in updateRegistrationIfNeeded instead. Failures are logged, not
     * rethrown.
     */
    private fun sendInitialStatusIfNotSent() {
        if (!initialStatusSentToAnalytics) {
            currentToken?.let {
                try {
                    sendNotificationsSubscriptionStatus(it, currentActiveTopics.toTypedArray())
                } catch (e: Exception) {
                    Log.error("Error sending notification subscription status: ${e.message}")
                }
            }
            initialStatusSentToAnalytics = true
        }
    }

    public fun updateRegistrationIfNeeded() {
        sendInitialStatusIfNotSent()

        val newToken = preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)
        val pendingForDeregisterToken = preferences.getString(
            RichiePushFirebaseMessagingService.PENDING_FOR_DEREGISTER_TOKEN_KEY,
            null
        )
        // Without a configuration the method stops here, so both registration and any pending
        // deregistration wait for a later call.
        val pushNotificationConfiguration =
            pushNotificationConfigProvider.getPushNotificationConfig() ?: return
        val appId = pushNotificationConfiguration.appId
        val userAgent = UserAgent.getUserAgent(context)
        val version = Librarian.getBuildVersion(context)
        val senderId = context.getString(R.string.gcm_defaultSenderId)
        val activeTopics = currentActiveTopicsFromConfig(pushNotificationConfiguration)
        // True when either the token or the derived topics differ; for example, the same token
        // with one topic switched off still gives true.
        val tokenChanged = !(currentToken == newToken && currentActiveTopics == activeTopics)

        // In-memory state is updated only when a token exists, so a null token leaves the previous
        // values for the next comparison.
        if (newToken != null && tokenChanged) {
            sendNotificationsSubscriptionStatus(newToken, activeTopics.toTypedArray())
            currentToken = newToken
            currentActiveTopics = activeTopics
        }

        // The defaults make a first run count as changed: 0 never equals a real API level, and a
        // missing stored sender id sets missingSenderId.
        val previousVersion = preferences.getInt("os_version", 0)
        val previousAppVersion = preferences.getString("app_version", null)
        val previousSenderId = preferences.getString("firebase_sender_id", null)
        val currentVersion = AndroidVersionUtils.packageInfo(context).versionName
        val apiLevel = Build.VERSION.SDK_INT
        val apiLevelChanged = apiLevel != previousVersion
        val versionChanged = currentVersion != previousAppVersion
        val missingSenderId = previousSenderId == null
        val externalUserId = userProfile.externalUserId
        val externalUserIdChanged = currentExternalUserId != externalUserId

        // No registration is attempted without a token; with one, any single listed change is
        // enough.
        val shouldReRegister = if (newToken != null) {
            (
                tokenChanged ||
                    apiLevelChanged ||
                    versionChanged ||
                    missingSenderId ||
                    externalUserIdChanged
                )
        } else {
            false
        }

        currentExternalUserId = externalUserId

        if (newToken != null && shouldReRegister) {
            registerToken(
                token = newToken,
                senderId = senderId,
                appId = appId,
                userAgent = userAgent,
                topics = activeTopics,
                version = version!!,
                notificationRequestHandler = notificationRequestHandler,
                externalUserId = externalUserId,
                AndroidVersionUtils.areNotificationsEnabled(context)
            )

            // Saved only after a registration is requested, so these values describe what was last
            // sent and a later OS, app version or sender id change triggers another one.
            val editEditor = preferences.edit()
            editEditor.putInt("os_version", apiLevel)
            editEditor.putString("app_version", currentVersion)
            editEditor.putString("firebase_sender_id", senderId)
            editEditor.apply()
        }

        // Independent of registration and done after it when both apply; the pending key is
        // removed once the request is handed to the handler, so the same old token is not sent
        // again.
        if (pendingForDeregisterToken != null) {
            deregisterToken(
                token = pendingForDeregisterToken,
                appId = appId,
                userAgent = userAgent,
                version = version!!,
                notificationRequestHandler = notificationRequestHandler,
                externalUserId = externalUserId,
                AndroidVersionUtils.areNotificationsEnabled(context)
            )
            val editEditor = preferences.edit()
            editEditor.remove(RichiePushFirebaseMessagingService.PENDING_FOR_DEREGISTER_TOKEN_KEY)
            editEditor.apply()
        }
    }
}
