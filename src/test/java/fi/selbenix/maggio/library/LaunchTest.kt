package fi.selbenix.maggio.library

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonParser
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.maggio.library.ads.BannerAdView
import fi.selbenix.maggio.library.model.TabConfigurationProvider
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface
import fi.selbenix.maggio.library.standin.ShadowFirebaseMessaging
import fi.selbenix.maggio.library.standin.ShadowStorageVolumes
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.IntentSource
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.TextDisplayActivity
import fi.selbenix.maggio.library.ui.editions.EditionOpenerFragment
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import standin.AppEndpoints
import standin.CoreEndpoints

/**
 * The program as the manifest starts it: LibraryApplication and the launcher activity against the
 * stand-in server, on to the main screen with the served tabs; then the settings tab, an OAuth2
 * sign-in, a push registration and the sign-out, all made by the program's own objects.
 */
@RunWith(AppTestRunner::class)
@Config(application = LibraryApplication::class)
class LaunchTest : AppStartTest() {
    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun launchesToTheServedTabsAndRunsSettingsLoginPushAndSignOut() {
        val main = launchToMainScreen()
        val bar = main.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
        val titles = (0 until bar.menu.size()).map { bar.menu.getItem(it).title.toString() }
        assertEquals(listOf("News", "E-paper", "Books", "Settings", "Local"), titles)
        // With no tab filter, the tabs are the profile's own, as with a filter that names them all.
        val profile = Provider.static.userProfile
        fun shown(tabs: List<String>?) = TabConfigurationProvider(profile, WeakReference(null), tabs).currentTabConfigurations!!.map { it.identifier }
        assertEquals(shown(profile.tabConfigurationsFilteredWithTabGroups!!.map { it.identifier }), shown(null))
        // The public SDK entry (Richie.start, ads, editions, books) builds them from the served SDK config.
        waitUntil(what = "the SDK's services") { Provider.adManager.isSet && Provider.editionsStandalone.isSet && Provider.bookLibraryController.isSet }
        assertNotNull("editions", Provider.editionsStandalone.get())
        assertNotNull("books", Provider.bookLibraryController.get())
        assertTrue(server.received.any { it.path == "/richie-sdk/${app.packageName}/appconfig.json" })

        // Settings: the program's settings list offers the sign-in.
        bar.selectedItemId = bar.menu.getItem(3).itemId
        waitUntil(what = "the settings list") { main.visibleTexts().contains(main.getString(R.string.ui_sign_in_button_title)) }

        // OAuth2: the program's login manager opens the stand-in's authorization page; its redirect
        // comes back through the launcher's link filter.
        val login = checkNotNull(Provider.async?.oauth2LoginManager) { "no OAuth2 login manager" }
        login.login(main)
        var browser: Intent? = null
        waitUntil(what = "the authorization page") { browser = shadowOf(app).nextStartedActivity; browser?.action == Intent.ACTION_VIEW }
        val authorize = URL(browser!!.dataString).openConnection() as HttpURLConnection
        authorize.instanceFollowRedirects = false
        assertEquals(302, authorize.responseCode)
        // Another link of the app's scheme first: the sign-in waits on for its own redirect.
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("examplenews://front"))).setup()
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location")))).setup()
        waitUntil(what = "the tokens") { login.hasAccessToken() }
        assertEquals(AppEndpoints.TEST_USER, login.getUserName())

        // Push: the token that this first launch was given is registered at the served registration URL.
        waitUntil(what = "the push registration") { AppEndpoints.pushRegistrations(server).containsKey(ShadowFirebaseMessaging.TOKEN) }
        // A topic switched on in the settings' push screen is added to the token's registration.
        waitUntil(what = "the push settings") { findText(main.window.decorView, main.getString(R.string.ui_manage_push_notifications))?.performClick() != null }
        waitUntil(what = "the Culture topic") { findText(main.window.decorView, "Culture")?.performClick() != null }
        waitUntil(what = "the topic at the server") { AppEndpoints.pushRegistrations(server)[ShadowFirebaseMessaging.TOKEN]?.getAsJsonArray("topics")?.map { it.asString }.orEmpty().contains("culture") }

        // Sign-out from the settings list: the tokens go and the sign-in is offered again.
        val signOut = main.getString(R.string.ui_sign_out_button_title)
        waitUntil(what = "the sign-out button") { findText(main.window.decorView, signOut) != null }
        findText(main.window.decorView, signOut)!!.performClick()
        waitUntil(what = "the sign-out") { !login.hasAccessToken() && findText(main.window.decorView, main.getString(R.string.ui_sign_in_button_title)) != null }
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun openingThePushSettingsChangesNoSetting() {
        // The served analytics configuration posts both push setting events.
        fun post(name: String) = """[{"method": "POST", "url": "${server.base()}/analytics/events", "body_parameters": {"event": "$name"}}]"""
        val main = launchWithConfig("""{"analytics_configuration": {"events": {"Did Change Push Notifications": ${post("master")}, "Did Change Push Notification Topic": ${post("topic")}}}}""")
        val bar = main.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
        bar.selectedItemId = bar.menu.getItem(3).itemId
        waitUntil(what = "the push settings") { findText(main.window.decorView, main.getString(R.string.ui_manage_push_notifications))?.performClick() != null }
        waitUntil(what = "the Culture topic") { findText(main.window.decorView, "Culture")?.performClick() != null }
        // Only the tapped topic is reported; the screen's own showing of the stored switch is not.
        fun events() = CoreEndpoints.analyticsEvents(server).toTypedArray().map { it.text().split("&") }
        waitUntil(what = "the topic event") { events().any { "event=topic" in it } }
        assertTrue(events().none { "event=master" in it })
    }

    @Test
    fun theMainScreenStaysThroughARotation() {
        val main = launchToMainScreenController()
        // A rotation makes the activity again from its saved state while the app runs: no relaunch.
        main.recreate()
        assertTrue(!main.get().isFinishing && main.get().findViewById<View>(R.id.m_bottom_navigation_bar) != null)
        assertTrue(shadowOf(app).nextStartedActivity?.component?.className != LaunchActivity::class.java.name)
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp", shadows = [ShadowStorageVolumes::class])
    fun settingsMoveTheDataToAnSdCard() {
        // The device has a mounted, removable SD card besides its primary storage.
        ShadowEnvironment.addExternalDir("emulated")
        val card = ShadowEnvironment.addExternalDir("sdcard")
        ShadowEnvironment.setExternalStorageRemovable(File(card, "Android/data/${app.packageName}/files"), true)
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED)
        val main = launchToMainScreen()
        val bar = main.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
        bar.selectedItemId = bar.menu.getItem(3).itemId
        // The settings offer the SD card; confirming the choice saves it and restarts the app, whose data is then on the card.
        waitUntil(what = "the storage toggle") { findText(main.window.decorView, main.getString(R.string.ui_data_storage_external))?.performClick() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil(what = "the restart") { shadowOf(app).nextStartedActivity?.component?.className == ProcessPhoenix::class.java.name }
        assertTrue(DataStorage.newsCacheFile(app, Provider.static.userProfile.storageLocation)!!.startsWith(card))
    }

    @Test
    fun paywallPurchaseAndRestoreFailWithoutAStore() {
        val main = launchToMainScreen()
        // A locked article asks the main screen's coordinator for the paywall page.
        waitUntil(what = "the paywall") { Provider.navigationCoordinator.value!!.showPaywallViewIfNeeded(null, emptyMap(), null); findWebView(main.window.decorView) != null }
        val page = shadowOf(findWebView(main.window.decorView)!!)
        val bridge = page.getJavascriptInterface("RichieAndroidPaywallJSI") as PaywallJavascriptInterface
        // The page's "Subscribe monthly" button: the real billing library finds no Play store.
        bridge.postMessage("""{"name": "purchase_iap", "payload": "news.monthly"}""")
        waitUntil(what = "the purchase error") { page.lastEvaluatedJavascript.orEmpty().contains("""{"id":"news.monthly","state":"purchase_error"}""") }
        // "Restore purchases": the user is told that it failed; the paywall page stays.
        bridge.postMessage("""{"name": "restore_purchases"}""")
        waitUntil(what = "the restore error") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.ui_detail_error_restore) }
        assertTrue(findWebView(main.window.decorView)!!.isShown)
    }

    /** Launches with keys added to the served app config for this launch only. */
    private fun launchWithConfig(extra: String): LibraryActivity {
        server.state[AppEndpoints.APP_CONFIG_EXTRA] = JsonParser.parseString(extra)
        return try { launchToMainScreen() } finally { server.state.remove(AppEndpoints.APP_CONFIG_EXTRA) }
    }

    /** The launcher activity started with a tapped notification's or a link's intent, on to the main screen. */
    private fun open(intent: Intent) = launchToMainScreen(intent)

    @Test
    fun theAppConfigAlertShowsOnceOnTheFirstLaunch() {
        val config = """{"alert": {"identifier": "break", "title": "Service break tonight", "nag_type": "once", "buttons": [{"title": "Read more", "actionURL": "https://news.example/break"}]}}"""
        launchWithConfig(config)
        waitUntil(what = "the alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        val alert = shadowOf(shown)
        assertEquals("Service break tonight", (alert.customTitleView as TextView).text.toString())
        assertEquals(listOf("Read more"), alert.items.map { it.toString() })
        alert.clickOnItem(0)
        waitUntil(what = "the alert's page") { shadowOf(app).nextStartedActivity?.dataString == "https://news.example/break" }
        // The next launch, with the same alert served, shows no alert.
        val next = launchWithConfig(config)
        waitUntil(what = "the front page") { next.visibleTexts().contains("New ferry line opens across the bay") }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === shown && !shown.isShowing)
    }

    @Test
    fun aRotationAfterFewerTabsWereServedOpensOnTheFirst() {
        val main = launchToMainScreenController()
        val bar = main.get().findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
        bar.selectedItemId = bar.menu.getItem(4).itemId
        // A later config, as the update on a return to the foreground stores it, has two of the tabs only.
        server.state[AppEndpoints.APP_CONFIG_EXTRA] = JsonParser.parseString(
            """{"tab_groups": [{"name": "News", "type": "group", "tabs": ["front"], "icon": "tab-news"}, {"name": "Settings", "type": "group", "tabs": ["_settings_"], "icon": "tab-settings"}]}""",
        )
        val served = try { URL("${server.base()}/maggio/${app.packageName}/appconfig.json").readText() } finally { server.state.remove(AppEndpoints.APP_CONFIG_EXTRA) }
        Provider.static.userProfile.setAppConfig(served, null)
        main.recreate()
        val next = main.get().findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
        assertEquals(listOf("News", "Settings"), (0 until next.menu.size()).map { next.menu.getItem(it).title.toString() })
        assertEquals(0, next.selectedItemId)
    }

    @Test
    fun aServedSystemFontStylesTheTabTitles() {
        // The app config names a built-in italic font for the selected tab's title.
        val main = launchWithConfig("""{"app_ui": {"tab_bar_selected_item_title_style": {"font": "system-italic"}}}""")
        waitUntil(what = "the Front tab") { find(main.window.decorView, TextView::class.java) { it.text == "Front" && it.isSelected } != null }
        assertEquals(Typeface.ITALIC, find(main.window.decorView, TextView::class.java) { it.text == "Front" && it.isSelected }!!.typeface.style)
    }

    @Test
    fun analyticsEventsReachTheServer() {
        launchToMainScreen()
        // The served analytics configuration posts the launch event to the stand-in's sink.
        waitUntil(what = "the launch event") {
            CoreEndpoints.analyticsEvents(server).toTypedArray().any { it.path == "/analytics/events" && it.text().split("&").containsAll(listOf("event=Did+Launch+To+Foreground", "app=${app.packageName}")) }
        }
    }

    @Test
    fun adSlotsWithNoFillShowNothing() {
        val main = launchToMainScreen()
        // The front's banner slot asks the stand-in ad server for its ad unit, which has no ad (no fill).
        waitUntil(what = "the banner ad request") { server.received.any { it.path == "/gampad/ads" && it.query["iu"] == "/6499/news/front-top" } }
        // The front shows its articles; the slot shows nothing.
        waitUntil(what = "the front page") { main.visibleTexts().contains("New ferry line opens across the bay") }
        assertEquals(0, find(main.window.decorView, BannerAdView::class.java)!!.childCount)
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun settingsOpenDisplaySettingsLegalTextAndConsentPage() {
        val main = launchWithConfig(
            """{"is_user_zoom_adjust_enabled": true, "privacy_policy": {"skip_consent_modal_on_launch": true,
               "privacy_policy_prompt": {"title": "Privacy", "change_button_title": "Change privacy choices", "file_name": "consent.html", "version": 1}}}""",
        )
        val bar = main.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
        bar.selectedItemId = bar.menu.getItem(3).itemId
        fun tap(text: String) {
            waitUntil(what = text) { find(main.window.decorView, TextView::class.java) { it.text.endsWith(text) } != null }
            find(main.window.decorView, TextView::class.java) { it.text.endsWith(text) }!!.performClick()
        }
        tap(main.getString(R.string.ui_display_settings_button_title))
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The version line opens the licences text.
        tap(main.getString(R.string.ui_legal_notices))
        val legal = Robolectric.buildActivity(TextDisplayActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitUntil(what = "the licences") { find(legal.window.decorView, View::class.java) { it is ViewRootForTest }?.let { texts((it as ViewRootForTest).semanticsOwner.rootSemanticsNode) }.orEmpty().any { it.startsWith("This app uses open source software") } }
        // The consent page of the asset pack.
        tap("Change privacy choices")
        waitUntil(what = "the consent page") { find(main.window.decorView, WebView::class.java) { shadowOf(it).lastLoadedUrl.orEmpty().endsWith("/consent.html") } != null }
        // The page opened from the settings has a close button that takes it away.
        waitUntil(what = "the page's close button") { main.findViewById<View>(R.id.m_closeable_webview_close_button)?.takeIf { it.isShown }?.performClick() != null }
        waitUntil(what = "the closed consent page") { find(main.window.decorView, WebView::class.java) { shadowOf(it).lastLoadedUrl.orEmpty().endsWith("/consent.html") } == null }
    }

    @Test
    fun tappedNotificationsAndLinksOpenTheirTabPageAndEdition() {
        // A cold start from a notification that names a tab: the News tab's swiper turns to Culture.
        val main = open(Intent(app, LaunchActivity::class.java).putExtra("tab-id", "culture").putExtra("intent-source", IntentSource.NOTIFICATION))
        waitUntil(what = "the Culture page") { main.findViewById<ViewPager>(R.id.m_viewpager)?.currentItem == 1 }
        // A web link that the app config's link parser doesn't know goes to the browser.
        open(Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/help")))
        waitUntil(what = "the browser") { shadowOf(app).nextStartedActivity?.dataString == "https://news.example/help" }
        // A notification of an edition page opens the edition opener over the tabs.
        val edition = open(
            Intent(app, LaunchActivity::class.java).putExtra("issue-guid", "demo-daily-2").putExtra("issue-page", 3).putExtra("intent-source", IntentSource.NOTIFICATION),
        )
        waitUntil(what = "the edition opener") { edition.supportFragmentManager.fragments.any { it is EditionOpenerFragment } }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    private fun <T : View> find(view: View, type: Class<T>, test: (T) -> Boolean = { true }): T? =
        view.takeIf { it.isShown && type.isInstance(it) && test(type.cast(it)) }?.let(type::cast)
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type, test) } }

    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    private fun findText(view: View, text: String): View? = view.takeIf { it.isShown && (it as? TextView)?.text?.toString() == text }
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findText(group.getChildAt(it), text) } }
}
