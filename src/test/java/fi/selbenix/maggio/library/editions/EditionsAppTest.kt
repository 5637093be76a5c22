package fi.selbenix.maggio.library.editions

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.Helpers
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.editions.reader.IssueReadingActivity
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The e-paper tab as the launched app builds it (EditionsStandalone → Richie.editions →
 * SdkFactory.editions → Editions) against the stand-in server: the served catalog listed, a tapped
 * edition downloaded and opened in the reader, a page bookmarked there, and a letter typed into a page's
 * crossword.
 */
@RunWith(AppTestRunner::class)
@Config(application = LibraryApplication::class)
class EditionsAppTest : AppStartTest() {
    /** Launches the app and shows the e-paper tab with the served catalog. */
    private fun ePaperTab(): LibraryActivity {
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        var next: Intent? = null
        waitUntil(what = "the main activity") { next = shadowOf(app).nextStartedActivity; next != null }
        val main = Robolectric.buildActivity(LibraryActivity::class.java, next).setup().visible().get()
        val bar = main.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
        bar.selectedItemId = bar.menu.getItem(1).itemId
        waitUntil(what = "the latest edition") { "Demo Daily 2/2024" in main.visibleTexts() }
        var list = main.viewWithText("Demo Daily 2/2024")
        while (list !is RecyclerView) list = list.parent as View
        (list as RecyclerView).scrollToPosition(list.adapter!!.itemCount - 1)
        waitUntil(what = "the older edition") { "Demo Daily 1/2024" in main.visibleTexts() }
        return main
    }

    private fun LibraryActivity.viewWithText(text: String): View =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()

    /** Taps the cover of the free edition: it downloads and opens in the reader. */
    private fun openFreeEdition(main: LibraryActivity): IssueReadingActivity {
        var item = main.viewWithText("Demo Daily 1/2024")
        while (item.findViewById<View>(R.id.m_image) == null) item = item.parent as View
        item.findViewById<View>(R.id.m_image)!!.performClick()
        var reader: Intent? = null
        waitUntil(what = "the reader") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the download's 3 s on the finished cover
            reader = shadowOf(app).nextStartedActivity ?: reader
            reader?.component?.className == IssueReadingActivity::class.java.name
        }
        return Robolectric.buildActivity(IssueReadingActivity::class.java, reader).setup().visible().get()
    }

    @Test
    fun ePaperTabListsTheCatalogAndATappedEditionOpensInTheReader() {
        val reader = openFreeEdition(ePaperTab())
        val fragment = reader.supportFragmentManager.findFragmentByTag("fragment_pages") as PagesFragment
        assertEquals(0, fragment.currentPage.indexInIssue)
        val pager = reader.findViewById<SpreadPager>(fi.selbenix.editions.R.id.maggioReaderSpreadsPager)!!
        pager.currentItem = 1
        waitUntil(what = "the next page") { fragment.currentPage.indexInIssue == 1 }
        val shown = (0 until pager.childCount).flatMap { (pager.getChildAt(it) as SpreadView).pageViews }
        waitUntil(what = "the page images") { shown.all(PageView::hasImage) }
        assertTrue(server.received.any { it.path.startsWith("/editions/archives/") })
    }

    @Test
    fun aLetterTypedIntoTheCrosswordOnAPageIsKept() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true) // as on a device once the user taps
        val reader = openFreeEdition(ePaperTab())
        val pager = reader.findViewById<SpreadPager>(fi.selbenix.editions.R.id.maggioReaderSpreadsPager)!!
        pager.currentItem = 3
        var page: PageView? = null
        waitUntil(what = "the puzzle page") {
            page = (0 until pager.childCount).flatMap { (pager.getChildAt(it) as SpreadView).pageViews }.find { it.page.indexInIssue == 3 }
            page?.hasImage() == true
        }
        // A tap on the page image where the served crossword's first box is (page point 210, 310 of 600 x 800).
        val (x, y) = page!!.left + page!!.width * 210f / 600 to page!!.top + page!!.height * 310f / 800
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) (page!!.parent as View).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        reader.window.decorView.findFocus()!!.onCreateInputConnection(EditorInfo())!!.commitText("a", 1) // the keyboard types "a"
        // PuzzleStore's file: the crossword's id, then the page's guid.
        val stored = File(app.filesDir, "editions-puzzles/5f0c1f4e-2b7a-4c1e-9a51-0d3c6e7a1b01/15f0c1f4e-2b7a-4c1e-9a51-000001000004")
        waitUntil(what = "the stored letter") { stored.exists() && Helpers.deserialize(stored.readBytes()) == mapOf("1a" to "A") }
    }

    @Test
    fun aPageBookmarkedInTheReaderIsKeptByTheServer() {
        val main = ePaperTab()
        val login = Provider.async!!.oauth2LoginManager!!
        login.login(main)
        var browser: Intent? = null
        waitUntil(what = "the authorization page") { browser = shadowOf(app).nextStartedActivity; browser?.action == Intent.ACTION_VIEW }
        val authorize = URL(browser!!.dataString).openConnection() as HttpURLConnection
        authorize.instanceFollowRedirects = false
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location")))).setup()
        waitUntil(what = "the tokens") { login.hasAccessToken() }
        // Bookmarks take the service token that the sign-in page hands back in its redirect.
        TemporaryObjectHolder.save("OauthSessionType", OauthSessionType.LOGIN)
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/signed-in?token=${login.currentAccessToken}"))).setup()
        waitUntil(what = "the service token") { Provider.async!!.entitlementsProvider!!.jwt != null }

        val reader = openFreeEdition(main)
        val pager = reader.findViewById<SpreadPager>(fi.selbenix.editions.R.id.maggioReaderSpreadsPager)!!
        val button = pager.getChildAt(0).findViewById<View>(fi.selbenix.editions.R.id.bookmarkButton)!!
        button.performClick()
        waitUntil(what = "the bookmark") { button.isSelected }
        val posted = server.received.single { it.method == "POST" && it.path == "/news/bookmarks" }
        assertTrue(String(posted.body).contains("\"page_number\":1"))
        waitUntil(what = "the server's list") { Provider.async!!.bookmarksProvider!!.isPageBookmarked(1, "5f0c1f4e-2b7a-4c1e-9a51-0d3c6e7a1b01") }
    }
}
