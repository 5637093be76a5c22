/*
 * Runs Robolectric tests of push handling against a server started fresh for each test. setUp
 * builds a UserProfile over the legacy preferences, loads the app config from the server's
 * template, and wires up the config provider and request handler that the tests share. The first
 * test drives the registerer through topic and token changes and polls the registrations the
 * server recorded. The second feeds messages to the notifications manager and reads back the
 * shadow NotificationManager. The third feeds tapped intents to IntentChecker and records which
 * callback fires.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.ui.IntentSource
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AppEndpoints
import standin.StandInServer

/** Push: which topics a token is registered for at the served registration URL, and what a message shows and opens. */
@RunWith(RobolectricTestRunner::class)
class PushRulesTest {
    /**
     * Started in setUp and stopped in tearDown, so no test sees another test's registrations.
     */
    private lateinit var server: StandInServer
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so every read asks for the current application's legacy preferences; the
     * profile, the registerer and the direct token edits all share this file.
     */
    private val prefs: SharedPreferences get() = AndroidVersionUtils.legacyPreferences(app)
    private lateinit var profile: UserProfile
    private lateinit var configProvider: PushNotificationConfigProvider
    private lateinit var requests: NotificationRequestHandler

    @Before
    fun setUp() {
        server = StandInServer.start()
        // The program makes its one profile in LibraryApplication; a test makes its own.
        profile = UserProfile::class.java.getDeclaredConstructor(SharedPreferences::class.java, Context::class.java)
            .apply { isAccessible = true }.newInstance(prefs, app)
        // This must run before the first test reads pushNotificationsConfiguration, which it
        // dereferences with !!.
        profile.setAppConfig(server.template("app/appconfig.json"), "e1")
        configProvider = PushNotificationConfigProvider(profile)
        // The registerer and the notifications manager both receive this one handler.
        requests = NotificationRequestHandler(URLDownloadQueue("push", app), configProvider)
    }

    @After
    fun tearDown() = server.stop()

    private fun registeredTopics(token: String): List<String>? =
        AppEndpoints.pushRegistrations(server)[token]?.getAsJsonArray("topics")?.map { it.asString }

    @Test
    fun tokensAreRegisteredForTheEnabledTopicsAndOldTokensDeregistered() {
        val registerer = PushNotificationRegisterer(app, profile, configProvider, prefs, requests, AppInstallIdentifier(prefs))
        // commit writes synchronously, so the token is stored before updateRegistrationIfNeeded
        // reads it.
        prefs.edit().putString(RichiePushFirebaseMessagingService.TOKEN_KEY, "token-1").commit()
        registerer.updateRegistrationIfNeeded()
        // "breaking" is enabled by default, "culture" is not.
        waitUntil(what = "the registration") { registeredTopics("token-1") == listOf("breaking") }

        // Expected afterwards: "breaking" then "culture", in that order.
        PushNotificationSettings(profile, profile.pushNotificationsConfiguration!!).setTopicEnabled("culture", true)
        registerer.updateRegistrationIfNeeded()
        waitUntil(what = "the topic change") { registeredTopics("token-1") == listOf("breaking", "culture") }

        // With user visible notifications off, the named topics are left out.
        profile.areUserVisiblePushNotificationsEnabled = false
        // The token stays registered (an empty list, not null); only its topic list changes.
        registerer.updateRegistrationIfNeeded()
        waitUntil(what = "the emptied topics") { registeredTopics("token-1") == emptyList<String>() }

        // A new token (as the messaging service stores it) is registered and the old one removed.
        profile.areUserVisiblePushNotificationsEnabled = true
        // Both keys go in one commit, so the registerer sees the new token and the one to drop
        // together.
        prefs.edit().putString(RichiePushFirebaseMessagingService.TOKEN_KEY, "token-2")
            .putString(RichiePushFirebaseMessagingService.PENDING_FOR_DEREGISTER_TOKEN_KEY, "token-1").commit()
        registerer.updateRegistrationIfNeeded()
        waitUntil(what = "the token change") { registeredTopics("token-2") != null && registeredTopics("token-1") == null }
        // Once the old token is deregistered, its pending key is removed from prefs.
        assertEquals(null, prefs.getString(RichiePushFirebaseMessagingService.PENDING_FOR_DEREGISTER_TOKEN_KEY, null))
    }

    @Test
    fun aMessageShowsANotificationThatOpensItsArticle() {
        // The lifecycle gets empty callbacks, because this test only needs the manager to post
        // notifications.
        val manager = NotificationsManager(
            app, profile, prefs, configProvider, ForegroundToastPoster(app, ApplicationLifecycle(object : ApplicationLifecycle.Callbacks {
                override fun onAppToForeground() {}
                override fun onAppToBackground() {}
            }, false)),
            requests, AppInstallIdentifier(prefs),
        )
        // The shadow collects every notification posted through the system NotificationManager.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // A message without a title or body shows nothing; the next one shows its text.
        manager.processMessage(RemoteMessage.Builder("sender").addData("publisher-item-id", "a-0").build())
        manager.processMessage(
            RemoteMessage.Builder("sender").addData("title", "Breaking").addData("body", "Read all about it")
                .addData("publisher-item-id", "a-1").build(),
        )
        waitUntil(what = "the notification") { notifications.size() > 0 }
        // single() fails if the data-only message also posted a notification, so this proves it
        // showed nothing.
        val shown = notifications.allNotifications.single()
        // "android.title" and "android.text" are the keys of Notification.EXTRA_TITLE and
        // EXTRA_TEXT.
        assertEquals("Breaking", shown.extras.getString("android.title"))
        assertEquals("Read all about it", shown.extras.getString("android.text"))
        // savedIntent is the Intent that the PendingIntent would start when the notification is
        // tapped.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(LaunchActivity::class.java.name, tap.component?.className)
        assertEquals("a-1", tap.getStringExtra("publisher-item-id"))
        assertEquals(IntentSource.NOTIFICATION, tap.getSerializableExtra("intent-source"))
    }

    @Test
    fun aTappedNotificationOpensTheFirstTargetItNames() {
        // A set-up activity whose shadow records any startActivity call, so the browser launch can
        // be checked.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val opened = mutableListOf<String>()
        // Tab, section and asset callbacks append to opened, so the list shows which target each
        // tap chose.
        val checker = IntentChecker(activity, null, profile, null, { opened += "tab $it" }, { opened += "section $it" }, null, { opened += "asset $it" })
        fun tap(vararg extras: Pair<String, String>) =
            checker.checkIntent(Intent().putExtra("intent-source", IntentSource.NOTIFICATION).apply { extras.forEach { (key, value) -> putExtra(key, value) } })

        // A tab together with a URL opens the tab ("tab culture") and starts no browser.
        tap("tab-id" to "culture", "external-browser-url" to "https://news.example/x")
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // With a URL named before an asset, the browser starts with that URL and the asset is not
        // opened.
        tap("external-browser-url" to "https://news.example/x", "section-asset" to "offers.html")
        assertEquals("https://news.example/x", shadowOf(activity).nextStartedActivity?.dataString)
        tap("section-asset" to "offers.html")
        // One entry per non-browser tap, and no "section" entry, since no tap named a section.
        assertEquals(listOf("tab culture", "asset offers.html"), opened)
    }
}
