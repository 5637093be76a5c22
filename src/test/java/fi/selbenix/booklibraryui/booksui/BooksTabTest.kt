package fi.selbenix.booklibraryui.booksui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.booklibraryui.R
import fi.selbenix.maggio.library.AppTestRunner
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.visibleTexts
import fi.selbenix.maggio.library.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/**
 * The book library as the launched app joins it (StandaloneApp.configureBooks → Richie.books →
 * the Books tab of the served app config): the featured composition's books, a book's details
 * opened by a tap, and its reading list button asking a signed-out user to sign in.
 */
@RunWith(AppTestRunner::class)
@Config(application = LibraryApplication::class)
class BooksTabTest {
    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StandInServer.start()
            fi.selbenix.maggio.library.TestKeyStore.install()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    @Test
    fun booksTabShowsFeaturedAndOpensDetails() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        var next: Intent? = null
        waitUntil(what = "the main activity") { next = shadowOf(app).nextStartedActivity; next != null }
        val main = Robolectric.buildActivity(LibraryActivity::class.java, next).setup().visible().get()
        val bar = main.findViewById<BottomNavigationView>(fi.selbenix.maggio.library.standalone.R.id.m_bottom_navigation_bar)!!
        bar.selectedItemId = bar.menu.getItem(2).itemId
        waitUntil(what = "the featured books") {
            main.visibleTexts().containsAll(listOf("The Lighthouse Log", "Winter Ledger", "Harbour Songs"))
        }

        press(main.window.decorView, "Harbour Songs")
        waitUntil(what = "the book's details") { main.visibleTexts().any { it.startsWith("Verses written by the water") } }

        // The reading list needs a signed-in user: a signed-out one is asked to sign in.
        main.findViewById<View>(R.id.booklibraryuiDetailSecondaryReadingListButton)!!.performClick()
        assertEquals(main.getString(R.string.booklibraryui_detail_reading_list_not_logged_in), ShadowToast.getTextOfLatestToast())
    }

    /** Clicks the outermost shown clickable view that holds [text]. */
    private fun press(view: View, text: String): Boolean = when {
        view.visibility != View.VISIBLE -> false
        view.hasOnClickListeners() && text in visibleTexts(view) -> view.performClick()
        view is ViewGroup -> (0 until view.childCount).any { press(view.getChildAt(it), text) }
        else -> false
    }
}
