/*
 * Handles incoming push messages, given either as a Bundle of extras or as a Firebase
 * RemoteMessage. Each is handled only after the user profile emits its first app config. Data
 * entries are passed to a handler created by the push notification config provider, and a
 * notification payload's body is shown as a toast on the main thread. Also asks for the Android
 * 13+ notification permission once per instance. Registration updates are delegated to a
 * PushNotificationRegisterer, built in init from the same preferences, config provider and request
 * handler.
 */
package fi.selbenix.maggio.library.notifications

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.collection.ArrayMap
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import io.reactivex.Single

class NotificationsManager(
        private val context: Context,
        userProfile: UserProfile,
        private val preferences: SharedPreferences,
        pushNotificationConfigProvider: PushNotificationConfigProvider,
        private val toastPoster: ForegroundToastPoster,
        notificationRequestHandler: NotificationRequestHandler,
        appInstallIdentifier: AppInstallIdentifier,
) {
    private val pushNotificationConfigProvider: PushNotificationConfigProvider
    private val registerer: PushNotificationRegisterer
    private val userProfile: UserProfile
    /**
     * Per-instance flag; a new manager will ask again if notifications are still disabled.
     */
    private var hasAskedForNotificationPermission = false

    init {
        this.userProfile = userProfile
        this.pushNotificationConfigProvider = pushNotificationConfigProvider
        registerer = PushNotificationRegisterer(context, userProfile, pushNotificationConfigProvider, preferences, notificationRequestHandler, appInstallIdentifier)
    }

    fun processMessage(data: Bundle?) {
        val isAppConfigAvailable: Single<Unit> = getAppConfigIsAvailable()
        // The body runs only when the app-config Single succeeds, so nothing is processed if the
        // config stream ends without emitting.
        isAppConfigAvailable.subscribeBy {
            if (data != null) {
                // Only task_id and the configured keys are copied, and absent keys map to null;
                // for configured keys ["a"] and extras holding only task_id "7", the map is
                // {task_id: "7", a: null}.
                val dataMap: ArrayMap<String, String?> = ArrayMap(0)
                dataMap.put("task_id", data.getString("task_id"))
                for (bundle in pushNotificationConfigProvider.pushNotificationDataKeys) {
                    dataMap.put(bundle, data.getString(bundle))
                }
                processData(dataMap)
            }
        }
    }

    fun processMessage(message: RemoteMessage) {
        val isAppConfigAvailable: Single<Unit> = getAppConfigIsAvailable()
        isAppConfigAvailable.subscribeBy {
            Log.info("Received push notification: $message")
            processNotification(message.notification)
            processData(message.data)
        }
    }

    // Succeeds once the first app config has been received
    private fun getAppConfigIsAvailable(): Single<Unit> {
        // take(1) makes the Single succeed on the first emission; a stream that completes empty
        // turns into an error through singleOrError, and map discards the config value itself.
        return userProfile.appConfigObservable.take(1).singleOrError().map { }
    }

    private fun handleNotification(datums: Map<String, String?>) {
        val notificationHandler = pushNotificationConfigProvider.createPushNotificationDataHandler(context)
        // The default channel, the small download icon and LaunchActivity are passed together with
        // the data map.
        notificationHandler.handleNotification(
                datums,
                R.string.default_notification_channel_id,
                R.drawable.issue_download_notification_small_icon,
                LaunchActivity::class.java,
                0
        )
    }

    private fun processData(datums: Map<String, String?>?) {
        if (datums == null) {
            Log.warn("Wrong data in FCM message")
            return
        }

        // The token and task_id are only checked for logging; the data is handed on even when
        // either is missing.
        var token = preferences.getString(REGISTERED_TOKEN_KEY, null)
        var id = datums["task_id"]

        if (token == null) {
            Log.warn("No token stored available.")
        }

        if (id == null) {
            Log.warn("Notification id is missing from  message")
        }
        handleNotification(datums)
    }

    private fun processNotification(notification: RemoteMessage.Notification?) {
        val config = pushNotificationConfigProvider.pushNotificationConfig

        // A toast needs both a notification payload and a loaded config; data-only messages show
        // none.
        if (notification != null && config != null) {
            showNotificationToast(notification)
        }
    }

    private fun showNotificationToast(notification: RemoteMessage.Notification) {
        // Posted to the main looper so the toast poster runs on the UI thread; a notification
        // without a body posts nothing.
        val postToast = Handler(Looper.getMainLooper())
        postToast.post {
            val toastMessage = notification.body
            if (toastMessage != null) {
                toastPoster.post(toastMessage, android.widget.Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Uses the same task_id key that processMessage(Bundle) copies, so true means the extras look
     * like a push payload.
     */
    fun checkNotificationFromBundle(extras: Bundle?): Boolean {
        val extrasString = extras?.getString("task_id")
        return extrasString != null
    }

    fun requestNotificationPermissionIfNeeded(activity: AppCompatActivity) {
        // The prompt only applies from API 33, where POST_NOTIFICATIONS is a runtime permission,
        // and is skipped when notifications are already enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !AndroidVersionUtils.areNotificationsEnabled(activity) && !hasAskedForNotificationPermission) {
            // AndroidX requires registerForActivityResult to be called before the activity reaches
            // STARTED, so callers must invoke this early in the activity lifecycle.
            val requestPermissionLauncher =
                    activity.registerForActivityResult(
                            ActivityResultContracts.RequestPermission(),
                            ActivityResultCallback {
                                // Registration is refreshed whatever the user answered, since the
                                // callback ignores the granted flag.
                                updateRegistration()
                            }
                    )
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            hasAskedForNotificationPermission = true
        }
    }

    /**
     * The registerer decides whether anything changed; this only delays the check until the app
     * config is available.
     */
    fun updateRegistration() {
        val isAppConfigAvailable: Single<Unit> = getAppConfigIsAvailable()
        isAppConfigAvailable.subscribeBy {
            registerer.updateRegistrationIfNeeded()
        }
    }

    companion object {
        /**
         * Preferences key whose stored token processData reads; a missing value is logged but does
         * not stop handling.
         */
        const val REGISTERED_TOKEN_KEY = "push_instance_token"
    }
}
