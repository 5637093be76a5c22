package fi.selbenix.maggio.library.news

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import fi.selbenix.maggio.library.AppStartTest
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.Provider
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.swiper.SwiperView
import fi.selbenix.maggio.library.login.authentication.OauthSessionType
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.localnews.LocalNewsEditorJavascriptInterface
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver
import fi.selbenix.maggio.library.notifications.RichiePushFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.photogallery.ZoomImageView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Scopes
import fi.selbenix.common.UiThreadExecutor
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.visibleTexts
import fi.selbenix.maggio.library.waitUntil
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import io.reactivex.subjects.Subject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.AppEndpoints
import standin.StandInServer

/**
 * The news part as the launched app runs it against the stand-in server: the front section laid
 * out by N3K from the served spec, the reader on the local URL scheme, saved articles and
 * bookmarks kept by the server, and the paywall's verdicts in the reader.
 */
@RunWith(fi.selbenix.maggio.library.AppTestRunner::class)
@Config(application = LibraryApplication::class, qualifiers = "h1000dp")
class NewsFlowTest : AppStartTest() {
    private fun launch() = fi.selbenix.maggio.library.launchToMainScreen()

    private fun signIn(activity: LibraryActivity) {
        val login = Provider.async!!.oauth2LoginManager!!
        login.login(activity)
        var browser: Intent? = null
        waitUntil(what = "the authorization page") { browser = shadowOf(app).nextStartedActivity; browser?.action == Intent.ACTION_VIEW }
        val authorize = URL(browser!!.dataString).openConnection() as HttpURLConnection
        authorize.instanceFollowRedirects = false
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location")))).setup()
        waitUntil(what = "the tokens") { login.hasAccessToken() }
        // Saved articles and bookmarks take the service token that a sign-in page hands back in
        // its redirect ("?token="); the stand-in's identity provider signed the one given here.
        TemporaryObjectHolder.save("OauthSessionType", OauthSessionType.LOGIN)
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/signed-in?token=${login.currentAccessToken}"))).setup()
        waitUntil(what = "the service token") { Provider.async!!.entitlementsProvider!!.jwt != null }
    }

    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    private fun findShown(view: View, test: (View) -> Boolean): View? = view.takeIf { it.isShown && test(it) }
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findShown(group.getChildAt(it), test) } }

    private fun tap(main: LibraryActivity, what: String, test: (View) -> Boolean) {
        waitUntil(what = what) { findShown(main.window.decorView, test) != null }
        findShown(main.window.decorView, test)!!.performClick()
    }

    /** A finger's touch at the view's middle, moved by dx and dy pixels (a fling when large) before it lifts. */
    private fun touch(main: LibraryActivity, view: View, dx: Int = 0, dy: Int = 0) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, time: Long, part: Float) =
            main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x + dx * part, y + dy * part, 0))
        send(MotionEvent.ACTION_DOWN, down, 0f)
        (1..4).forEach { step -> send(MotionEvent.ACTION_MOVE, down + step * 10L, step / 4f) }
        send(MotionEvent.ACTION_UP, down + 50, 1f)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The reader's page of the article (the page stays hidden until it reports loaded, which no page does here). */
    private fun articlePage(main: LibraryActivity, id: String, view: View = main.window.decorView): WebView? =
        (view as? WebView)?.takeIf { shadowOf(it).lastLoadedUrl.orEmpty().contains("/article/$id/") }
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { articlePage(main, id, group.getChildAt(it)) } }

    /** Whether a shown text's left edge lies within the window (the pages beside the current one lie outside it). */
    private fun onScreen(main: LibraryActivity, text: String) = onScreenText(main, text) != null

    private fun onScreenText(main: LibraryActivity, text: String) = findShown(main.window.decorView) { view ->
        (view as? TextView)?.text?.toString() == text && IntArray(2).also { view.getLocationInWindow(it) }[0] in 0 until main.window.decorView.width
    }

    /** The save square (24 dp) of the news row on screen that shows the title. */
    private fun saveButton(main: LibraryActivity, title: String): View {
        val row = onScreenText(main, title)!!.parent.parent as ViewGroup
        val size = (24 * main.resources.displayMetrics.density).toInt()
        return (0 until row.childCount).map(row::getChildAt).first { it !is TextView && it.width == size && it.height == size }
    }

    /**
     * Moves the clock on by a few frames and draws each, as a display does; Robolectric draws none
     * itself, and a ViewPager turns its pages (and a Scroller runs) only while it is drawn.
     */
    private fun drawFrames(main: LibraryActivity) {
        val root = main.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            root.draw(canvas)
        }
    }

    private fun shownText(main: LibraryActivity, text: String) = findShown(main.window.decorView) { (it as? TextView)?.text?.toString() == text }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Opens the article as a link or push does, and gives the reader's page once it loads. */
    private fun openReader(main: LibraryActivity, id: String): WebView {
        var opened: Boolean? = null
        Provider.newsArticleOpenerFactory.value!!.newArticleOpener()
            .openArticleId(id, null, NavigationSource.UniversalLink, false, false) { opened = it }
        waitUntil(what = "the reader") { opened != null && findWebView(main.window.decorView)?.let { shadowOf(it).lastLoadedUrl } != null }
        return findWebView(main.window.decorView)!!
    }

    /** The news list page whose view shows the text. */
    private fun pageShowing(main: LibraryActivity, text: String): News3000Fragment {
        fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }
        return fragments(main.supportFragmentManager).filterIsInstance<News3000Fragment>().single { page -> page.view?.let { view -> findShown(view) { (it as? TextView)?.text?.toString() == text } } != null }
    }

    private fun feedArticle(id: String) = NewsFeedParser.parseNewsFeed(server.template("news/sections/front.json")).items!!
        .filterIsInstance<NewsArticle>().single { it.publisherId == id }

    @Test
    fun frontSectionIsLaidOutFromTheServedSpec() {
        val main = launch()
        val titles = listOf("New ferry line opens across the bay", "Council approves the library budget", "Winter market returns to the old square")
        waitUntil(what = "the front section rows") { main.visibleTexts().containsAll(titles) }
        val texts = main.visibleTexts()
        assertEquals(titles, texts.filter { it in titles })
        assertTrue("Harbour" in texts)
        assertTrue(server.received.any { it.path == "/news/sections/front" })
    }

    @Test
    @Config(qualifiers = "h500dp")
    fun eachArticleScrolledIntoViewPostsItsImpressionOnce() {
        val main = launch()
        waitUntil(what = "the front") { shownText(main, "New ferry line opens across the bay") != null }
        val scroller = findShown(main.window.decorView) { it.id == R.id.m_n3k_content_scroll_view } as ViewGroup
        fun beacons() = server.received.map { it.path }.filter { it.startsWith("/news/beacons/") }
        // The visible rows are reported once they have stayed put for 300 ms.
        fun settle() = repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // Scrolled down a little at a time, as a reader does: rows come in below while the ones
        // above are still on screen, and none comes back once gone.
        do {
            settle()
            val before = scroller.scrollY
            scroller.scrollBy(0, 40)
        } while (scroller.scrollY != before)
        waitUntil(what = "the last article's impression") { "/news/beacons/a4" in beacons() }
        settle()
        assertEquals(listOf("a1", "a2", "a3", "a4").map { "/news/beacons/$it" }, beacons().sorted())
    }

    @Test
    fun stickyArticleShowsOnceWhenItComesBack() {
        val main = launch()
        val ferry = "New ferry line opens across the bay"
        waitUntil(what = "the front") { onScreen(main, ferry) }
        val front = pageShowing(main, ferry)
        val sticky = front.requireView().findViewById<ViewGroup>(R.id.m_sticky_content_view)!!
        fun copies(view: View): Int = if ((view as? TextView)?.text?.toString() == ferry) 1 else (view as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { copies(g.getChildAt(it)) } } ?: 0
        val served = server.template("news/sections/front.json")
        // The feed's first article held at the top as a sticky item, then a feed without it, then with it again.
        fun update(isSticky: Boolean) = front.onNewsFeedUpdated("", NewsFeedParser.parseNewsFeed(if (isSticky) served.replace("\"featured\"", "\"sticky\"") else served))
        update(true)
        waitUntil(what = "the sticky article") { copies(sticky) == 1 }
        update(false)
        waitUntil(what = "the feed without it") { copies(sticky) == 0 && !(sticky.parent as View).isShown }
        update(true)
        waitUntil(what = "the sticky article again") { copies(sticky) > 0 }
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(1, copies(sticky))
    }

    @Test
    fun frontsViewMadeAgainLetsTheOldListGo() {
        val main = launch()
        val ferry = "New ferry line opens across the bay"
        waitUntil(what = "the front") { onScreen(main, ferry) }
        val front = pageShowing(main, ferry)
        val old = News3000Fragment::class.java.getDeclaredField("newsListController").apply { isAccessible = true }.get(front) as News3000ListController
        val layouts = Provider.async!!.feedStylingControllerProvider!!
            .getFeedStylingController("${front.requireArguments().getString("group_id") ?: "group"}-${front.position}").layoutOutput as MutableSharedFlow<*>
        val listening = layouts.subscriptionCount.value
        // The page's view made again while the page stays (as on a return from the back stack).
        front.parentFragmentManager.beginTransaction().detach(front).commitNow()
        front.parentFragmentManager.beginTransaction().attach(front).commitNow()
        waitUntil(what = "the front again") { onScreen(main, ferry) }
        assertEquals(listening, layouts.subscriptionCount.value)
        assertTrue(listOf(old.visibleNewsIndexesObservable, old.requestFeedRefreshObservable, old.externalUrlOpenObservable).none { (it as Subject<*>).hasObservers() })
    }

    @Test
    fun readerSwipesThroughTheSectionsArticles() {
        val main = launch()
        waitUntil(what = "the front") { shownText(main, "Council approves the library budget") != null }
        touch(main, shownText(main, "Council approves the library budget")!!)
        fun pageShown(id: String) = articlePage(main, id) != null
        waitUntil(what = "the reader") { pageShown("a2") }
        // A swipe to the left turns to the next row's article once the reader has it, the next one to
        // the article after it; on the section's last article it stays there; swipes to the right go
        // back to the opened article. Each swipe comes a few frames after the last, as a reader's does.
        val swiper = findShown(main.window.decorView) { it is SwiperView } as SwiperView
        fun swipe(dx: Int) { drawFrames(main); touch(main, swiper, dx) }
        waitUntil(what = "the next article") { pageShown("a3") || (swiper.currentPageIndex == 0 && touch(main, swiper, dx = -400).let { false }) }
        swipe(-400)
        waitUntil(what = "the article after it") { pageShown("a4") }
        swipe(-400)
        assertTrue(pageShown("a4"))
        swipe(400)
        waitUntil(what = "the article before it") { pageShown("a3") }
        swipe(400)
        waitUntil(what = "the opened article") { pageShown("a2") }
    }

    @Test
    fun sectionTabsAndLinksTurnTheNewsSwiperAfterTheReader() {
        val screen = fi.selbenix.maggio.library.launchToMainScreenController()
        val main = screen.get()
        fun readerShown() = findShown(main.window.decorView) { it is SwiperView } != null
        waitUntil(what = "the front") { onScreen(main, "New ferry line opens across the bay") }
        // An article opened from the front and closed with Back; then a tap on the Culture tab.
        touch(main, shownText(main, "New ferry line opens across the bay")!!)
        waitUntil(what = "the reader") { readerShown() }
        main.onBackPressedDispatcher.onBackPressed()
        waitUntil(what = "the front again") { !readerShown() }
        tap(main, "the Culture section") { (it as? TextView)?.text?.toString() == "Culture" && it.hasOnClickListeners() }
        waitUntil(what = "the Culture section") { drawFrames(main); onScreen(main, "Orchestra announces spring season") }
        // An article of Culture; the app goes to the background and back (its swipers pause and
        // resume), then a section link in the article turns the swiper to Front.
        touch(main, shownText(main, "Orchestra announces spring season")!!)
        waitUntil(what = "the Culture article") { articlePage(main, "c1") != null }
        screen.pause().stop().restart().start().resume()
        val page = articlePage(main, "c1")!!
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, request("https://news.example/section/front")))
        waitUntil(what = "the Front section") { drawFrames(main); !readerShown() && onScreen(main, "New ferry line opens across the bay") }
    }

    @Test
    fun savedArticlesListInTheSavedTab() {
        val main = launch()
        signIn(main)
        val budget = "Council approves the library budget"
        val market = "Winter market returns to the old square"
        // The save square of each of the two rows on the front.
        waitUntil(what = "the front") { onScreen(main, budget) && onScreen(main, market) }
        touch(main, saveButton(main, budget))
        waitUntil(what = "the first save") { Provider.async!!.savedArticlesService!!.articles.value?.contains("a2") == true }
        touch(main, saveButton(main, market))
        // The Saved section shows once its feed has articles.
        tap(main, "the Saved section") { (it as? TextView)?.text?.toString() == "Saved" && it.hasOnClickListeners() }
        waitUntil(what = "both in the saved tab") { drawFrames(main); onScreen(main, budget) && onScreen(main, market) && !onScreen(main, "New ferry line opens across the bay") }
        // Unsaved in the saved tab, it goes from there.
        touch(main, saveButton(main, budget))
        waitUntil(what = "the saved tab without it") { drawFrames(main); !onScreen(main, budget) && onScreen(main, market) }
        assertTrue(server.received.any { it.method == "DELETE" && it.path == "/news/lists/saved/a2" })
    }

    @Test
    fun aTabOfNoKnownKindStaysEmptyWhenTheSavedTabComes() {
        // Beside Front, a served tab whose kind this app doesn't know: its page is empty.
        val served = JsonParser.parseString(server.template("app/appconfig.json")).asJsonObject
        served.getAsJsonArray("tabs_configuration").add(JsonParser.parseString("""{"identifier": "soon", "name": "Soon"}"""))
        served.getAsJsonArray("tab_groups")[0].asJsonObject.add("tabs", JsonParser.parseString("""["front", "soon", "culture", "saved"]"""))
        server.state[AppEndpoints.APP_CONFIG_EXTRA] = JsonObject().apply { add("tabs_configuration", served["tabs_configuration"]); add("tab_groups", served["tab_groups"]) }
        val main = try { launch() } finally { server.state.remove(AppEndpoints.APP_CONFIG_EXTRA) }
        signIn(main)
        val budget = "Council approves the library budget"
        waitUntil(what = "the front") { onScreen(main, budget) }
        touch(main, saveButton(main, budget))
        // The Saved section comes once its feed has an article; the tabs before it stay.
        waitUntil(what = "the Saved section") { drawFrames(main); shownText(main, "Saved") != null }
        assertTrue(shownText(main, "Soon") != null && onScreen(main, budget))
    }

    @Test
    fun articleOpensInTheReaderFromTheLocalScheme() {
        val url = shadowOf(openReader(launch(), "a1")).lastLoadedUrl
        assertTrue(url, url.startsWith(Provider.static.userProfile.urlInterceptionPrefix))
        val html = Provider.static.urlInterceptor.interceptRequest(request(url))!!.data.readBytes().decodeToString()
        assertTrue(html, "Crossings every half hour from Monday." in html)
    }

    @Test
    fun pushForAnArticleOfNoSectionOpensItAlone() {
        launch()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val push = RemoteMessage.Builder("news@push").setData(mapOf("publisher-item-id" to "b1", "title" to "Storm warning for the coast tonight")).build()
        Robolectric.buildService(RichiePushFirebaseMessagingService::class.java).create().get().onMessageReceived(push)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil(what = "the notification") { notifications.allNotifications.isNotEmpty() }
        // The user taps it: the app starts from the notification and downloads the article by id.
        notifications.allNotifications.single().contentIntent.send()
        val main = fi.selbenix.maggio.library.launchToMainScreen(shadowOf(app).nextStartedActivity)
        waitUntil(what = "the pushed article") { articlePage(main, "b1") != null }
        assertTrue(server.received.any { it.path == "/news/articles/b1" })
    }

    @Test
    fun readerSharesTheArticleAndOpensItsPhotoGallery() {
        val main = launch()
        val page = openReader(main, "a1")
        // The top bar's share button hands the article's title and link to the share sheet.
        tap(main, "the share button") { it.id == R.id.m_appbar_share_button }
        var sheet: Intent? = null
        waitUntil(what = "the share sheet") { sheet = shadowOf(app).nextStartedActivity; sheet?.action == Intent.ACTION_CHOOSER }
        val shared = sheet!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.startsWith("New ferry line opens across the bay\n\n") && shared.endsWith("/news/share/a1"))
        // The sheet reports the app the user picked to the article's share receiver.
        assertTrue(ArticleShareIntentReceiver.currentArticle != null)
        PendingIntent.getBroadcast(app, 0, Intent(app, ArticleShareIntentReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.mail", "Send")))
        waitUntil(what = "the share report") { ArticleShareIntentReceiver.currentArticle == null }
        // A tap on the article's second gallery photo opens the gallery there, with its caption.
        val photo = Provider.static.newsArticleHttpUrlFactory.articleBaseUrl("a1", "h1") + "market.png"
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, request(photo)))
        waitUntil(what = "the gallery") { main.visibleTexts().containsAll(listOf("2/2", "The bay seen from the deck")) }
    }

    @Test
    fun galleryClosedWithASwipeGivesBackThePortraitLock() {
        val main = launch()
        val page = openReader(main, "a1")
        val photo = Provider.static.newsArticleHttpUrlFactory.articleBaseUrl("a1", "h1") + "market.png"
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, request(photo)))
        waitUntil(what = "the gallery") { "2/2" in main.visibleTexts() }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.requestedOrientation)
        // A swipe down on the photo on screen closes the gallery; the phone is held upright again.
        touch(main, findShown(main.window.decorView) { it is ZoomImageView && IntArray(2).also(it::getLocationInWindow)[0] >= 0 }!!, dy = 600)
        waitUntil(what = "the reader again") { "2/2" !in main.visibleTexts() }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
    }

    @Test
    fun topBarSearchShowsTheServersResults() {
        val main = launch()
        tap(main, "the search button") { it.id == R.id.m_appbar_search_button }
        waitUntil(what = "the search field") { main.findViewById<SearchView>(R.id.m_search_news_search_view)?.isShown == true }
        val field = main.findViewById<SearchView>(R.id.m_search_news_search_view)!!
        field.setQuery("market", true)
        waitUntil(what = "the search request") { server.received.any { it.path == "/news/search" && it.query["q"] == "market" } }
        // The results show in the search screen's own list.
        waitUntil(what = "the results") { "Winter market returns to the old square" in visibleTexts(field.parent.parent as View) }
    }

    @Test
    fun searchAfterAResultsArticleShowsTheNextResults() {
        val main = launch()
        tap(main, "the search button") { it.id == R.id.m_appbar_search_button }
        fun field() = main.findViewById<SearchView>(R.id.m_search_news_search_view)
        fun result(title: String) = findShown(field()!!.parent.parent as View) { (it as? TextView)?.text?.toString() == title }
        waitUntil(what = "the search field") { field()?.isShown == true }
        field()!!.setQuery("budget", true)
        waitUntil(what = "the results") { result("Council approves the library budget") != null }
        // A result read and closed with Back: the search screen's view is made again.
        touch(main, result("Council approves the library budget")!!)
        waitUntil(what = "the reader") { articlePage(main, "a2") != null }
        main.onBackPressedDispatcher.onBackPressed()
        waitUntil(what = "the search field again") { field()?.isShown == true }
        field()!!.setQuery("ferry", true)
        waitUntil(what = "the next results") { result("New ferry line opens across the bay") != null }
    }

    @Test
    fun localNewsMergesTheSectionsPickedInTheEditor() {
        val main = launch()
        val bar = main.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
        bar.selectedItemId = bar.menu.getItem(4).itemId
        waitUntil(what = "the local news editor") { findWebView(main.window.decorView)?.let { shadowOf(it).getJavascriptInterface("RichieAndroidPaywallJSI") } != null }
        val editor = findWebView(main.window.decorView)!!
        // A phone link on the editor page is handed on as a link, not a crash.
        assertTrue(shadowOf(editor).webViewClient.shouldOverrideUrlLoading(editor, request("tel:+358401234567")))
        // What the editor page's Save does: post the picked sections, then leave the editor.
        (shadowOf(editor).getJavascriptInterface("RichieAndroidPaywallJSI") as LocalNewsEditorJavascriptInterface)
            .postMessage("""{"name": "save_local_feed_id_list", "payload": {"feed_id_list": ["culture", "front"]}}""")
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(editor).webViewClient.shouldOverrideUrlLoading(editor, request("maggio-callback:///skip-screen"))
        val titles = listOf("Orchestra announces spring season", "New ferry line opens across the bay")
        waitUntil(what = "the merged local feed") { main.visibleTexts().containsAll(titles) }
        assertEquals(titles, main.visibleTexts().filter { it in titles })
        // The tab's view made again (as on a return from the back stack) shows the list again.
        val local = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.single { it is LocalNews3000Fragment }
        local.parentFragmentManager.beginTransaction().detach(local).commitNow()
        local.parentFragmentManager.beginTransaction().attach(local).commitNow()
        waitUntil(what = "the merged local feed again") { main.visibleTexts().containsAll(titles) }
    }

    @Test
    fun aSkippedFirstUpdateWithNoFeedShowsTheFailure() {
        val queue = Provider.static.nativeRequestQueue
        val url = "${server.base()}/news/sections/hidden"
        val provider = NewsFeedProviderImpl(url, true, false, { false }, { false }) {
            val cache = NewsFeedCache(url, File(app.cacheDir, "none").path, ExecutorPool.fsExecutor, null, null)
            NewsFeedDownloader(queue, queue.urlDownloadFactory.downloadToMemory(URL(url)), cache, it, null, UiThreadExecutor, null, null,
                disposeBag = CompositeDisposable(), scope = Scopes.main) { null }
        }
        val shown = mutableListOf<fi.selbenix.maggio.library.news.newslist.ViewModel>()
        val listener = object : ViewModelUpdater.Listener {
            override fun onViewModelUpdate(viewModel: fi.selbenix.maggio.library.news.newslist.ViewModel) { shown += viewModel }
        }
        ViewModelUpdater(provider, listener, false, RemoteDataUpdateCoordinator())
        assertTrue(shown.last().isLoadingFailedViewVisible)
    }

    @Test
    fun localNewsStopsRefreshingWhenItsFeedFails() {
        var failing = true
        server.route("/news/sections/culture") { if (failing) StandInServer.status(404) else StandInServer.withEtag(it, server.template("news/sections/culture.json").toByteArray(), "application/json") }
        try {
            val main = launch()
            val bar = main.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
            bar.selectedItemId = bar.menu.getItem(4).itemId
            waitUntil(what = "the local news editor") { findWebView(main.window.decorView)?.let { shadowOf(it).getJavascriptInterface("RichieAndroidPaywallJSI") } != null }
            val editor = findWebView(main.window.decorView)!!
            (shadowOf(editor).getJavascriptInterface("RichieAndroidPaywallJSI") as LocalNewsEditorJavascriptInterface)
                .postMessage("""{"name": "save_local_feed_id_list", "payload": {"feed_id_list": ["culture"]}}""")
            shadowOf(Looper.getMainLooper()).idle()
            val asked = server.received.count { it.path == "/news/sections/culture" }
            shadowOf(editor).webViewClient.shouldOverrideUrlLoading(editor, request("maggio-callback:///skip-screen"))
            waitUntil(what = "the local feed asked for") { server.received.count { it.path == "/news/sections/culture" } > asked }
            val list = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.single { it is LocalNews3000Fragment }
                .requireView().findViewById<SwipeRefreshLayout>(R.id.m_news_list_refresh_container)!!
            waitUntil(what = "the refresh to stop") { !list.isRefreshing }
        } finally {
            failing = false
        }
    }

    @Test
    fun settingsCacheTheNewsForOfflineReading() {
        val main = launch()
        val bar = main.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
        bar.selectedItemId = bar.menu.getItem(3).itemId
        val download = main.getString(R.string.ui_news_download_start_download)
        tap(main, "the offline reading button") { (it as? TextView)?.text == download }
        // Every article of every section is fetched and kept in the news cache.
        val ids = listOf("a1" to "h1", "a2" to "h2", "a3" to "h3", "c1" to null)
        waitUntil(what = "the cached articles") { ids.all { (id, hash) -> runBlocking { Provider.newsCache.get()!!.readArticle(NewsArticleIdentification(id, hash)) } != null } }
        assertTrue(ids.all { (id) -> server.received.any { it.path == "/news/articles/$id" } })
    }

    @Test
    fun bookmarksAreKeptByTheServer() {
        signIn(launch())
        var done: Boolean? = null
        Provider.async!!.bookmarksProvider!!.addBookmark(3, "Page three", "issue-1") { done = it }
        waitUntil(what = "the bookmark") { done != null }
        assertEquals(true, done)
        // Once added, the bookmark shows when the list comes back from the server.
        waitUntil(what = "the bookmark listed") { Provider.async!!.bookmarksProvider!!.isPageBookmarked(3, "issue-1") }
        assertTrue(server.received.any { it.method == "POST" && it.path == "/news/bookmarks" })
    }

    @Test
    fun readerPaywallFollowsMeterAndEntitlements() {
        launch()
        val provider = ViewModelProvider(Provider.async!!.paywall, Provider.static.assetPackHtmlProvider, Provider.static.localeContext)
        fun state(id: String): ViewModel {
            var model: ViewModel? = null
            provider.viewModel(feedArticle(id)).subscribe { it -> model = it }
            waitUntil(what = "the paywall state of $id") { model != null }
            return model!!
        }
        assertEquals(ViewModel.State.NONE, state("a1").state)
        val metered = state("a2")
        assertEquals(ViewModel.State.METER_OVERLAY, metered.state)
        assertEquals(3, metered.numberOfRemainingFreeArticles)
        // Premium and not metered: no entitlement, so the paywall, never the article.
        assertEquals(ViewModel.State.PAYWALL, state("a3").state)
    }
}
