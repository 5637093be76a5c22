package fi.selbenix.maggio.library.editions

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.ListView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser
import fi.selbenix.common.Helpers
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.editions.reader.IssueReadingActivity
import fi.selbenix.editions.reader.editions.EditionsReaderActivity
import fi.selbenix.editions.reader.editions.ReadingProgressStore
import fi.selbenix.editions.reader.fragments.PagesFragment
import fi.selbenix.editions.reader.view.PageView
import fi.selbenix.editions.reader.view.SpreadPager
import fi.selbenix.editions.reader.view.SpreadView
import fi.selbenix.maggio.library.AppStartTest
import fi.selbenix.maggio.library.AppTestRunner
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.login.authentication.OauthSessionType
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.visibleTexts
import fi.selbenix.maggio.library.waitUntil
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.CoreEndpoints

/**
 * The e-paper tab as the launched app builds it (EditionsStandalone → Richie.editions →
 * SdkFactory.editions → Editions) against the stand-in server: the served catalog listed, a tapped
 * edition downloaded and opened in the reader, a page bookmarked there (and the word when signed out), a
 * letter typed into a page's crossword, thumbnails and contents that turn to their page, a paid edition's
 * sign-in and paywall, and the Compose reader's page turns.
 */
@RunWith(AppTestRunner::class)
@Config(application = LibraryApplication::class)
class EditionsAppTest : AppStartTest() {
    /** Launches the app and shows the e-paper tab with the served catalog. */
    private fun ePaperTab(): LibraryActivity {
        // Robolectric runs no started activity, so the launcher's next intent is taken from the
        // shadow application and built by the test itself.
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is kept in next once the poll
        // sees it.
        waitUntil(what = "the main activity") { next = shadowOf(app).nextStartedActivity; next != null }
        // visible() attaches the window, which isShown and text lookups on the decor view need.
        val main = Robolectric.buildActivity(LibraryActivity::class.java, next).setup().visible().get()
        val bar = main.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
        // Index 1 is the second bottom-bar item; the waits below expect it to be the e-paper tab.
        bar.selectedItemId = bar.menu.getItem(1).itemId
        waitUntil(what = "the latest edition") { "Demo Daily 2/2024" in main.visibleTexts() }
        // findViewsWithText matches by contained text, so the title view is found inside its item
        // layout.
        var list = main.viewWithText("Demo Daily 2/2024")
        // The walk climbs to the enclosing RecyclerView; if there were none, the cast would fail
        // once it passed the root.
        while (list !is RecyclerView) list = list.parent as View
        (list as RecyclerView).scrollToPosition(list.adapter!!.itemCount - 1)
        // The list shows the latest edition first; scrolling to the last position brings the older
        // one into view.
        waitUntil(what = "the older edition") { "Demo Daily 1/2024" in main.visibleTexts() }
        return main
    }

    /**
     * single() throws when the text is shown in no view or in more than one.
     */
    private fun LibraryActivity.viewWithText(text: String): View =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()

    /** Taps the cover of the free edition: it downloads, and the app starts the reader (of class reader). */
    private fun tapFreeEdition(main: LibraryActivity, reader: Class<*>): Intent {
        // The climb stops at the first ancestor that holds an m_image view, the item's cover.
        var item = main.viewWithText("Demo Daily 1/2024")
        while (item.findViewById<View>(R.id.m_image) == null) item = item.parent as View
        item.findViewById<View>(R.id.m_image)!!.performClick()
        var started: Intent? = null
        // Each round idles the looper 500 ms so the delayed start can fire; an intent seen in an
        // earlier round is kept because a later poll returns null.
        waitUntil(what = "the reader") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the download's 3 s on the finished cover
            started = shadowOf(app).nextStartedActivity ?: started
            started?.component?.className == reader.name
        }
        return started!!
    }

    /**
     * The intent the app started is built into IssueReadingActivity.
     */
    private fun openFreeEdition(main: LibraryActivity): IssueReadingActivity =
        Robolectric.buildActivity(IssueReadingActivity::class.java, tapFreeEdition(main, IssueReadingActivity::class.java)).setup().visible().get()

    @Test
    fun ePaperTabListsTheCatalogAndATappedEditionOpensInTheReader() {
        val reader = openFreeEdition(ePaperTab())
        val fragment = reader.supportFragmentManager.findFragmentByTag("fragment_pages") as PagesFragment
        // The reader opens on the issue's first page.
        assertEquals(0, fragment.currentPage.indexInIssue)
        val pager = reader.findViewById<SpreadPager>(fi.selbenix.editions.R.id.maggioReaderSpreadsPager)!!
        // Setting currentItem turns the pager; the fragment's currentPage follows later, hence the
        // wait.
        pager.currentItem = 1
        waitUntil(what = "the next page") { fragment.currentPage.indexInIssue == 1 }
        // The PageViews of all pager children are gathered once, after the turn, so neighbours
        // laid out by the pager must have images too.
        val shown = (0 until pager.childCount).flatMap { (pager.getChildAt(it) as SpreadView).pageViews }
        waitUntil(what = "the page images") { shown.all(PageView::hasImage) }
        // The page images must have come from the server's archive paths.
        assertTrue(server.received.any { it.path.startsWith("/editions/archives/") })
    }

    @Test
    fun aLetterTypedIntoTheCrosswordOnAPageIsKept() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true) // as on a device once the user taps
        val reader = openFreeEdition(ePaperTab())
        val pager = reader.findViewById<SpreadPager>(fi.selbenix.editions.R.id.maggioReaderSpreadsPager)!!
        // The pager's child order need not follow its item order, so the wait searches every child
        // for the PageView of page index 3.
        pager.currentItem = 3
        var page: PageView? = null
        waitUntil(what = "the puzzle page") {
            page = (0 until pager.childCount).flatMap { (pager.getChildAt(it) as SpreadView).pageViews }.find { it.page.indexInIssue == 3 }
            page?.hasImage() == true
        }
        // A tap on the page image where the served crossword's first box is (page point 210, 310 of 600 x 800).
        val (x, y) = page!!.left + page!!.width * 210f / 600 to page!!.top + page!!.height * 310f / 800
        // Down then up at one point makes a tap, dispatched to the page's parent. For a page 300
        // wide at left 100, x = 100 + 300 * 210 / 600 = 205.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) (page!!.parent as View).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        // findFocus must return the crossword box that the tap focused; otherwise the !! fails.
        reader.window.decorView.findFocus()!!.onCreateInputConnection(EditorInfo())!!.commitText("a", 1) // the keyboard types "a"
        // PuzzleStore's file: the crossword's id, then the page's guid.
        val stored = File(app.filesDir, "editions-puzzles/5f0c1f4e-2b7a-4c1e-9a51-0d3c6e7a1b01/15f0c1f4e-2b7a-4c1e-9a51-000001000004")
        // The test expects the lower-case a to be stored as "A" under the key "1a".
        waitUntil(what = "the stored letter") { stored.exists() && Helpers.deserialize(stored.readBytes()) == mapOf("1a" to "A") }
    }

    @Test
    fun aPageBookmarkedInTheReaderIsKeptByTheServer() {
        val main = ePaperTab()
        // The sign-in comes first; the signed-out test below shows the bookmark fails without it.
        signIn(main)
        val reader = openFreeEdition(main)
        val pager = reader.findViewById<SpreadPager>(fi.selbenix.editions.R.id.maggioReaderSpreadsPager)!!
        // The bookmark button is looked up in the pager's first child.
        val button = pager.getChildAt(0).findViewById<View>(fi.selbenix.editions.R.id.bookmarkButton)!!
        button.performClick()
        waitUntil(what = "the bookmark") { button.isSelected }
        // single() fails unless exactly one bookmark POST was sent.
        val posted = server.received.single { it.method == "POST" && it.path == "/news/bookmarks" }
        // The page opened on has index 0 in the issue, yet the posted body numbers it 1.
        assertTrue(String(posted.body).contains("\"page_number\":1"))
        // The bookmarks provider must then report page 1 of this issue as bookmarked.
        waitUntil(what = "the server's list") { Provider.async!!.bookmarksProvider!!.isPageBookmarked(1, "5f0c1f4e-2b7a-4c1e-9a51-0d3c6e7a1b01") }
    }

    /** Signs in on the stand-in's sign-in page that browser opens (or that the login opens). */
    private fun signIn(main: LibraryActivity, browser: Intent? = null) {
        // A given browser intent is used as is; otherwise login starts the flow and started
        // intents are polled until one is a VIEW intent.
        val login = Provider.async!!.oauth2LoginManager!!
        var page = browser
        if (page == null) {
            login.login(main)
            waitUntil(what = "the authorization page") { page = shadowOf(app).nextStartedActivity; page?.action == Intent.ACTION_VIEW }
        }
        val authorize = URL(page!!.dataString).openConnection() as HttpURLConnection
        // With redirects off, the 302's Location, the redirect back to the app, can be read
        // instead of followed.
        authorize.instanceFollowRedirects = false
        // The redirect is delivered to the launcher as a link, as the system browser would deliver
        // it.
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location")))).setup()
        waitUntil(what = "the tokens") { login.hasAccessToken() }
        // Bookmarks take the service token that the sign-in page hands back in its redirect.
        TemporaryObjectHolder.save("OauthSessionType", OauthSessionType.LOGIN)
        // The link carries the access token just obtained as its token parameter.
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/signed-in?token=${login.currentAccessToken}"))).setup()
        // The sign-in counts as done only once the entitlements provider holds a JWT.
        waitUntil(what = "the service token") { Provider.async!!.entitlementsProvider!!.jwt != null }
    }

    /** The view id of the latest edition's item (at the top of the e-paper tab's list). */
    private fun latest(main: LibraryActivity, id: Int): View {
        // shown returns every view containing the text, possibly none.
        fun shown(text: String) = ArrayList<View>().also { main.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
        // Either title finds the list wherever it is scrolled; first() fails if neither is shown.
        var list = (shown("Demo Daily 1/2024") + shown("Demo Daily 2/2024")).first()
        while (list !is RecyclerView) list = list.parent as View
        (list as RecyclerView).scrollToPosition(0)
        waitUntil(what = "the latest edition") { shown("Demo Daily 2/2024").isNotEmpty() }
        var item = shown("Demo Daily 2/2024").first()
        // The climb stops at the first ancestor holding a view with the asked id.
        while (item.findViewById<View>(id) == null) item = item.parent as View
        return item.findViewById<View>(id)!!
    }

    /**
     * Depth-first; returns the first WebView met, shown or not.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    /**
     * Depth-first, and a PageView's own children are not searched.
     */
    private fun View.pageViews(): List<PageView> = (this as? PageView)?.let { listOf(it) }
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).pageViews() } }.orEmpty()

    @Test
    fun aTappedThumbnailOrContentsEntryTurnsTheReaderToItsPage() {
        val reader = openFreeEdition(ePaperTab())
        val pager = reader.findViewById<SpreadPager>(fi.selbenix.editions.R.id.maggioReaderSpreadsPager)!!
        // Among the pager's children, the one tagged with the current item is taken; if none or
        // several match, the result is null and the wait keeps polling.
        fun shownPage() = (0 until pager.childCount).map { pager.getChildAt(it) }.singleOrNull { it.tag == pager.currentItem }?.pageViews()?.single()?.page?.indexInIssue
        // Wait names count pages from 1, so "page 3" is index 2.
        pager.currentItem = 2
        waitUntil(what = "page 3") { shownPage() == 2 }
        // The grid: page 1's thumbnail.
        reader.findViewById<View>(fi.selbenix.editions.R.id.show_thumbnail_grid_button)!!.performClick()
        var thumbnail: PageView? = null
        // The thumbnail grid's PageViews are searched for index 0.
        waitUntil(what = "the thumbnails") { thumbnail = reader.findViewById<View>(fi.selbenix.editions.R.id.thumbnail_grid_view)?.pageViews()?.find { it.page.indexInIssue == 0 }; thumbnail != null }
        thumbnail!!.performClick()
        waitUntil(what = "page 1") { shownPage() == 0 }
        // The contents (the grid's contents button): "Inside story" begins on page 2.
        pager.currentItem = 2
        waitUntil(what = "page 3") { shownPage() == 2 }
        reader.findViewById<View>(fi.selbenix.editions.R.id.show_thumbnail_grid_button)!!.performClick()
        waitUntil(what = "the grid") { reader.findViewById<View>(fi.selbenix.editions.R.id.thumbnail_grid_toc_button)?.isShown == true }
        reader.findViewById<View>(fi.selbenix.editions.R.id.thumbnail_grid_toc_button)!!.performClick()
        val contents = reader.findViewById<ListView>(fi.selbenix.editions.R.id.maggioReaderIssueTocListView)!!
        var row: View? = null
        // Only the list's laid-out rows are searched for the "Inside story" text.
        waitUntil(what = "the contents") { row = (0 until contents.childCount).map { contents.getChildAt(it) }.find { r -> ArrayList<View>().also { r.findViewsWithText(it, "Inside story", View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }; row != null }
        // The click goes through the list with the row's adapter position and id 0.
        contents.performItemClick(row, contents.getPositionForView(row), 0)
        // "Inside story" is expected on index 1.
        waitUntil(what = "page 2") { shownPage() == 1 }
    }

    @Test
    fun aPageBookmarkedSignedOutTellsTheUserThatItWasNotAdded() {
        // No signIn here, so the bookmark is made signed out.
        val reader = openFreeEdition(ePaperTab())
        val pager = reader.findViewById<SpreadPager>(fi.selbenix.editions.R.id.maggioReaderSpreadsPager)!!
        val button = pager.getChildAt(0).findViewById<View>(fi.selbenix.editions.R.id.bookmarkButton)!!
        button.performClick()
        waitUntil(what = "the message") { ShadowToast.getTextOfLatestToast() == reader.getString(fi.selbenix.editions.R.string.ui_error_adding_bookmark) }
        // The POST still reaches the server, yet the button stays unselected and the toast reports
        // the failure.
        assertTrue(server.received.any { it.method == "POST" && it.path == "/news/bookmarks" })
        assertFalse(button.isSelected)
    }

    @Test
    fun aPaidEditionAsksForSignInAndThenShowsThePaywall() {
        val main = ePaperTab()
        // Drains every queued started intent so the next poll sees only new ones.
        while (shadowOf(app).nextStartedActivity != null) Unit // the notification permission asked at start
        // Signed out: the download asks for a token first, and the sign-in page opens.
        latest(main, R.id.latest_edition_download_read_button).performClick()
        var browser: Intent? = null
        waitUntil(what = "the sign-in page") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the coordinator's 3 s on the failed cover
            browser = shadowOf(app).nextStartedActivity ?: browser
            browser?.action == Intent.ACTION_VIEW
        }
        assertTrue(browser!!.dataString!!.startsWith(server.base() + "/maggio/oauth2/authorize"))
        // No download info may be asked for before a token exists.
        assertTrue(server.received.none { it.path.startsWith("/editions/download-info/") })
        // The browser intent already opened is reused, so login is not started twice.
        signIn(main, browser)
        while (shadowOf(app).nextStartedActivity != null) Unit // the sign-in's way back to the main screen
        // Signed in, not entitled: the download info is refused (once more with a new token), and the paywall page shows.
        latest(main, R.id.latest_edition_cover).performClick()
        waitUntil(what = "the paywall") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // The paywall HTML is loaded through loadDataWithBaseURL, so its data is checked, not
            // a URL.
            findWebView(main.window.decorView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }.orEmpty().contains("Subscribe to Example News")
        }
        assertTrue(findWebView(main.window.decorView)!!.isShown)
        // Exactly two requests: the first refusal, then one retry with a new token, also refused.
        assertEquals(2, server.received.count { it.path == "/editions/download-info/5f0c1f4e-2b7a-4c1e-9a51-0d3c6e7a1b02.json" })
        // The paywall shows in place; nothing else was started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theComposeReaderTurnsToTheSwipedPageAndToAContentsEntry() {
        // The SDK config extra turns on the Compose reader; the finally block removes it so later
        // launches get the default config.
        server.state[CoreEndpoints.SDK_CONFIG_EXTRA] = JsonParser.parseString("""{"enable_editions_reader": true}""")
        try {
            // The free edition's tap must start EditionsReaderActivity instead of the older
            // reader.
            val reader = Robolectric.buildActivity(EditionsReaderActivity::class.java, tapFreeEdition(ePaperTab(), EditionsReaderActivity::class.java)).setup().visible().get()
            // The first Compose root found depth-first; !! fails if the reader has none.
            val root = findComposeRoot(reader.window.decorView)!!
            val view = root as View
            // The reader keeps the page being read (the page it opens on next time).
            val progress = ReadingProgressStore(reader)
            // The same issue id as the crossword's stored path.
            val issue = UUID.fromString("5f0c1f4e-2b7a-4c1e-9a51-0d3c6e7a1b01")
            // node searches the whole semantics tree in pre-order and returns the first match.
            fun node(test: (SemanticsNode) -> Boolean) = nodes(root.semanticsOwner.rootSemanticsNode).find(test)
            fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
            // A tap is a swipe whose start and end x are the node's centre; bounds in root are
            // taken as the Compose view's own coordinates.
            fun tap(node: SemanticsNode) = node.boundsInRoot.center.let { swipe(view, it.x, it.x, it.y) }
            // The first clickable node with no text is taken as the grid button.
            waitUntil(what = "the pages") { frame(root); node { it.config.contains(SemanticsActions.OnClick) && texts(it).isEmpty() } != null }
            // A swipe to the left: page 2.
            swipe(view, view.width * 0.8f, view.width * 0.2f, view.height / 2f)
            // Progress is read from ReadingProgressStore, not from the screen.
            waitUntil(what = "page 2") { frame(root); progress.currentPageIndex(issue) == 1 }
            // Back from the grid (its toolbar shows the title) returns to the pages; the reader stays open.
            tap(node { it.config.contains(SemanticsActions.OnClick) && texts(it).isEmpty() }!!)
            // The grid's toolbar shows the edition title, which marks the grid as open.
            waitUntil(what = "the grid") { frame(root); node { "Demo Daily 1/2024" in texts(it) } != null }
            reader.onBackPressedDispatcher.onBackPressed()
            waitUntil(what = "the pages") { frame(root); node { "Demo Daily 1/2024" in texts(it) } == null }
            // Back closed the grid only, not the activity.
            assertFalse(reader.isFinishing)
            // The grid button, the grid's contents button, and "Front page": page 1.
            val gridButton = node { it.config.contains(SemanticsActions.OnClick) && texts(it).isEmpty() }!!
            tap(gridButton)
            var contents: SemanticsNode? = null
            waitUntil(what = "the grid's contents button") {
                frame(root)
                // The contents button is told apart from the grid button by its id, no content
                // description and a non-zero width.
                contents = node { it.id != gridButton.id && it.config.contains(SemanticsActions.OnClick) && texts(it).isEmpty() && it.config.getOrNull(SemanticsProperties.ContentDescription) == null && it.boundsInRoot.width > 0 }
                contents != null
            }
            tap(contents!!)
            var article: SemanticsNode? = null
            // left >= 0 skips entries placed off screen to the left.
            waitUntil(what = "the contents") { frame(root); article = node { "Front page" in texts(it) && it.config.contains(SemanticsActions.OnClick) && it.boundsInRoot.left >= 0 }; article != null }
            tap(article!!)
            waitUntil(what = "page 1") { frame(root); progress.currentPageIndex(issue) == 0 }
        } finally {
            // Runs even when a wait fails, so the extra never leaks into other tests.
            server.state.remove(CoreEndpoints.SDK_CONFIG_EXTRA)
        }
    }

    /** Lets the reader's animations run one frame; root is laid out as a drawn frame would (the JVM draws none). */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun frame(root: ViewRootForTest? = null) {
        // 16 ms of looper time lets animations advance by about one 60 Hz frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // Without this layout, semantics bounds and nodes would not follow the state changes.
        root?.measureAndLayoutForTest()
    }

    /**
     * Depth-first; the first ViewRootForTest met is returned.
     */
    private fun findComposeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findComposeRoot(group.getChildAt(it)) } }

    /**
     * Pre-order list of a node and all its descendants.
     */
    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    /** A finger put down at (fromX, y), moved to (toX, y) and lifted (a tap where they are the same). */
    private fun swipe(view: View, fromX: Float, toX: Float, y: Float) {
        // start serves as the down time of every event in the gesture.
        val start = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, y, 0))
        // Ten frames pass between down and up; each step moves to fromX + (toX - fromX) * step /
        // 10, so a tap only waits.
        for (step in 1..10) {
            frame(view as? ViewRootForTest)
            if (fromX != toX) view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, y, 0))
        }
        // The finger lifts at toX, where the last move ended.
        view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0))
    }
}
