/*
 * Checks launch rules that need no server: the sequence of AppState values from StandaloneState,
 * the app config retry delay, and the monthly count of free articles in NewsPaywallMeter. It also
 * checks how intentWithExtras and IntentTabOpener route incoming intents. Each test builds its
 * collaborators inline, with an in-memory store, a mutable clock and an app config parsed from
 * JSON.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.gson.Gson
import fi.selbenix.common.interfaces.Clock
import fi.selbenix.maggio.library.io.AppConfigParser
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.notifications.IntentTabOpener
import fi.selbenix.maggio.library.paywall.MeterDataStore
import fi.selbenix.maggio.library.paywall.NewsPaywallMeter
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig
import fi.selbenix.maggio.library.paywall.ScheduledRunner
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.intentWithExtras
import java.util.Date
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules of the launch: its state machine, the app config retry, the paywall meter, intent routing. */
@RunWith(RobolectricTestRunner::class)
class LaunchRulesTest {
    @Test
    fun launchStateMachine() {
        val state = StandaloneState()
        val seen = mutableListOf<AppState>()
        // The subscriber receives the current state as soon as it subscribes, which is why
        // Uninitialized heads the expected list.
        state.state.subscribe { seen += it }
        state.setWaitingForAppconfig()
        // A failure with a code becomes a RecoverableError carrying that code, and reset returns
        // the state to Uninitialized.
        state.onAppInitializationFailed(LaunchError.APP_CONFIG_404.code)
        state.onAppReadyToLaunch()
        state.reset()
        assertEquals(
            listOf(AppState.Uninitialized, AppState.Waiting, AppState.RecoverableError("L002"), AppState.Ok, AppState.Uninitialized),
            seen,
        )
        // Every LaunchError has a distinct code: the set of codes is as large as the list of
        // entries.
        assertEquals(LaunchError.entries.size, LaunchError.entries.map { it.code }.toSet().size)
    }

    @Test
    fun appConfigRetryWaitsGrowByATenthBetweenTwoAndTwentySeconds() {
        // The test expects 500 to give 2200, each step from 2000 to add a tenth (2200, 2420,
        // 2662), and 19000, whose tenth more would be 20900, to stop at the 20000 cap.
        assertEquals(2200L, nextAppConfigRetryDelay(500))
        assertEquals(generateSequence(2000L) { nextAppConfigRetryDelay(it) }.take(4).toList(), listOf(2000L, 2200L, 2420L, 2662L))
        assertEquals(20_000L, nextAppConfigRetryDelay(19_000))
        assertEquals(20_000L, nextAppConfigRetryDelay(20_000))
    }

    @Test
    fun paywallMeterCountsFreeArticlesPerMonth() {
        // Keeps maps in memory and drops null values, so a stored map holds only non-null entries.
        val store = object : MeterDataStore {
            val values = mutableMapOf<String, Map<String, Any>?>()
            override fun get(key: String) = values[key]
            @Suppress("UNCHECKED_CAST")
            override fun set(key: String, value: Map<String, Any?>?) { values[key] = value?.filterValues { it != null } as Map<String, Any>? }
        }
        // now is a var read through the clock, so the test can move the meter into the next month.
        // GregorianCalendar months are zero-based, so 0 and 1 are consecutive months.
        var now = GregorianCalendar(2025, 0, 30).time
        val clock = object : Clock { override val currentDate: Date get() = now }
        val config = Gson().fromJson(
            """{"free_articles_for_period": 2, "calendar_period": "month",
               "display_config": {"free_articles_text": {"one": "%d free article left", "other": "%d free articles left"}, "get_access_text": "Subscribe"}}""",
            NewsPaywallMeterConfig::class.java,
        )
        // The runner factory returns a runner whose schedule never runs its block, so no timed
        // work interferes with the counts.
        val meter = NewsPaywallMeter(config, store, clock) { _, _ -> object : ScheduledRunner { override fun schedule(delayMs: Long, block: () -> Unit) {} } }
        assertEquals("2 free articles left", meter.remainingFreeArticlesStateText)
        meter.useFreeArticle("a")
        meter.useFreeArticle("b")
        meter.useFreeArticle("c")
        assertTrue(meter.hasAccessTo("a") && meter.hasAccessTo("b"))
        // The limit is two per period: the third article used gets no access, while the first two
        // keep theirs.
        assertFalse(meter.hasAccessTo("c"))
        assertTrue(meter.areAllFreeArticlesUsed)
        now = GregorianCalendar(2025, 1, 1).time
        // In the new month, the count is back to two, and access granted in the previous month is
        // gone.
        assertEquals(2, meter.numberOfRemainingFreeArticles())
        assertFalse(meter.hasAccessTo("a"))
    }

    @Test
    fun launchIntentsAreRoutedToTheMainScreen() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val js = """function parse(url) { var m = url.match(/\/article\/([^\/?#]+)/); if (m) return {result_type: "article", id: m[1]};
            m = url.match(/\/section\/([^\/?#]+)/); if (m) return {result_type: "section_front", id: m[1]}; return {result_type: "none"}; }"""
        // A fresh AppConfig is filled from JSON that holds only the JavaScript universal link
        // parser. The parser's result_type decides the extras checked below.
        val appConfig = AppConfig().also {
            AppConfigParser(RuntimeEnvironment.getApplication()).parse(Gson().toJson(mapOf("news" to mapOf("universal_link_parser_js" to js))), it)
        }
        fun route(uri: String) = intentWithExtras(activity, Intent(Intent.ACTION_VIEW, Uri.parse(uri)), appConfig)

        // An article link is aimed at LibraryActivity with the item id, and a section link gets a
        // tab id. A link for which the parser returns none keeps its full URL as
        // unhandled-universal-link.
        assertEquals(LibraryActivity::class.java.name, route("https://news.example/article/a-1").component?.className)
        assertEquals("a-1", route("https://news.example/article/a-1").getStringExtra("publisher-item-id"))
        assertEquals("culture", route("https://news.example/section/culture").getStringExtra("tab-id"))
        assertEquals("https://news.example/about", route("https://news.example/about").getStringExtra("unhandled-universal-link"))
        // A push notification's extras are handed on as they are.
        val push = intentWithExtras(activity, Intent().putExtra("tab-id", "front"), appConfig)
        assertEquals("front", push.getStringExtra("tab-id"))

        // On the main screen a tab id opens that tab.
        var shownTab: String? = null
        val tabOpener = IntentTabOpener { shownTab = it }
        assertTrue(tabOpener.checkTabIdFromIntent(push))
        tabOpener.openTabFromIntent(push)
        assertEquals("front", shownTab)
    }
}
