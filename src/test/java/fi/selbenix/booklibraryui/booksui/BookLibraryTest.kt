/*
 * @Before starts a StandInServer, installs the test key store and builds a BookLibraryController
 * with the vetoing host. It also creates a fresh activity with a Material theme and a root
 * FrameLayout. Tests either show the library in root and check the texts of its views, or reach
 * services through Provider's awaited singletons. Server effects are checked by reading
 * server.state. press and searchView walk the view tree recursively to find targets.
 */
package fi.selbenix.booklibraryui.booksui

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryUrlProvider
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.entitlements.BookOpeningAccessCheck
import fi.selbenix.booklibraryui.epub3.Epub3Activity
import fi.selbenix.booklibraryui.fragments.PodcastFragment
import fi.selbenix.booklibraryui.fragments.details.openDetailFragment
import fi.selbenix.booklibraryui.library.Book
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.StorageOption
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.TestKeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config
import standin.StandInServer

/**
 * The book library as the app joins it: BookLibraryController against the stand-in server. The
 * library registers its services once per process, so each test has a sandbox of its own (the
 * instrumented package only keys it).
 */
@RunWith(RobolectricTestRunner::class)
class BookLibraryTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer
    /**
     * The lazy instance is created once per test and shared by the ad manager, the controller and
     * the access check.
     */
    private val networking by lazy { AppdataNetworkingImpl(context) }
    private lateinit var controller: BookLibraryController
    private lateinit var activity: FragmentActivity
    private lateinit var root: FrameLayout

    /** The host app's veto on opening books. */
    private val host = object : BookOpening {
        // Starts false, so every open is denied with DENIED_BY_HOST until a test sets it.
        var allows = false
        override fun onWillOpenBook(book: Book, policy: BookOpeningPolicy, completionHandler: (BookOpeningPolicy) -> Unit) =
            completionHandler(if (allows) policy else BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.DENIED_BY_HOST))
        override fun onDidOpenBook(book: Book, bookType: BookType) = Unit
    }

    @Before fun start() {
        server = StandInServer.start()
        TestKeyStore.install()
        val adManager = AdManager.create(context, "booksui-test", StorageOption.INTERNAL, networking)
        controller = BookLibraryController(
            context, "booksui-test", emptyList(), adManager, TestUser(), null, host, null, null, null, null, networking, null,
        )
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The theme is set before root is attached and before any library view is inflated into
        // it.
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        root = FrameLayout(activity).also { activity.setContentView(it) }
    }

    @After fun stop() = server.stop()

    /**
     * Pads with eleven zeros before n, so only a single-digit n gives a twelve-digit last group:
     * guid(3) ends in "000000000003".
     */
    private fun guid(n: Int) = Guid.newGuid("7c1d2e3f-0000-4000-8000-00000000000$n")!!

    /**
     * The !! fails the test when the "featured" composition lacks the book.
     */
    private fun metadata(guid: Guid): Metadata =
        Provider.compositionProvider.single.await().composition("featured").await().book(guid)!!

    private fun showLibrary() {
        controller.showLibraryInView(activity, root, activity.supportFragmentManager, listOf(Tab.FEATURED, Tab.LIBRARY, Tab.ALL_BOOKS, Tab.SEARCH))
        // Waiting for a known title ensures the feed has loaded before any test goes on.
        awaitCondition { "The Lighthouse Log" in texts(root) }
    }

    /** Featured shows the first app composition; All books its categories and the appconfig's extra one; Search the server's hits in order. */
    @Test @Config(instrumentedPackages = ["$SANDBOX.tabs"])
    fun tabsShowFeedItems() {
        showLibrary()
        assertTrue("Winter Ledger" in texts(root))
        controller.openTab(Tab.ALL_BOOKS)
        awaitCondition { texts(root).containsAll(listOf("Fiction", "Poetry", "Short reads")) }
        controller.openTab(Tab.SEARCH)
        awaitCondition { searchView(root) != null }
        searchView(root)!!.setQuery("helmi", false)
        awaitCondition { texts(root).containsAll(listOf("Harbour Songs", "The Lighthouse Log")) }
        // The hits must keep the order the server returned them in, with "Harbour Songs" before
        // "The Lighthouse Log".
        assertTrue(texts(root).indexOf("Harbour Songs") < texts(root).indexOf("The Lighthouse Log"))
        // The Featured-only title must be gone once the search results show.
        assertTrue("Winter Ledger" !in texts(root))
    }

    /** A category of All books opens its composition with the category's books. */
    @Test @Config(instrumentedPackages = ["$SANDBOX.category"])
    fun categoryShowsItsBooks() {
        showLibrary()
        controller.openTab(Tab.ALL_BOOKS)
        awaitCondition { "Fiction" in texts(root) }
        // press returns false when no visible clickable view holds the text, so a missing category
        // fails here rather than waiting.
        assertTrue(press(root, "Fiction"))
        awaitCondition { "Winter Ledger" in texts(root) }
        // Only the category's books show, so a book outside it must be absent.
        assertTrue("Harbour Songs" !in texts(root))
    }

    /** A podcast series lists its episodes (a tall screen, as the series header takes a phone's height). */
    @Test @Config(instrumentedPackages = ["$SANDBOX.podcast"], qualifiers = "h2000dp")
    fun podcastShowsItsEpisodes() {
        showLibrary()
        // The series GUID is built directly rather than with guid(), because its prefix differs
        // from this test's books.
        controller.openFragmentInCurrentTab(PodcastFragment.createPodcastFragment("Talk of the town", Guid.newGuid("6b3f0c1e-0000-4000-8000-000000000003")!!))
        awaitCondition { texts(root).containsAll(listOf("Episode 1: Free", "Episode 2: Members only")) }
    }

    /** Free books open; paid ones need a token and an entitlement that the test user lacks. */
    @Test @Config(instrumentedPackages = ["$SANDBOX.access"])
    fun accessCheckDeniesPaidBooksWithoutEntitlement() {
        // Only start() is called and no view is shown; appconfigStore.get() is then expected to be
        // non-null.
        controller.start()
        val check = BookOpeningAccessCheck(networking, networking, NetworkStateProvider(context), BookLibraryUrlProvider(Provider.appconfigStore.get()!!))
        // Trace: the free book is allowed with a null token, while the paid one fails with
        // NO_TOKEN without a token and with NO_ENTITLEMENTS with the test user's token.
        assertEquals(BookOpeningPolicy.ALLOW, check.checkAccess(metadata(guid(1)), null).await())
        val paid = metadata(guid(2))
        assertEquals(BookOpeningPolicy.DenialReason.NO_TOKEN, check.checkAccess(paid, null).await().denialReason)
        assertEquals(BookOpeningPolicy.DenialReason.NO_ENTITLEMENTS, check.checkAccess(paid, "test-user-token").await().denialReason)
    }

    /** The host's veto keeps a downloaded EPUB3 book closed until the host allows it. */
    @Test @Config(instrumentedPackages = ["$SANDBOX.epub3"])
    fun hostVetoKeepsEpub3BookClosed() {
        showLibrary()
        val lighthouse = metadata(guid(1))
        openDetailFragment(lighthouse)
        val loading = Provider.bookLoadingController.single.await()
        val library = Provider.epub3Library.single.await()
        loading.openEpub3(lighthouse, activity)
        // A non-null intent shows the book is ready to open, so a missing activity afterwards can
        // only come from the veto.
        awaitCondition { library.intent(guid(1)) != null }
        // Idling the main looper runs any pending start before the test asserts that none
        // happened.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        // Once the host allows opening, the same call must now start Epub3Activity.
        host.allows = true
        loading.openEpub3(lighthouse, activity)
        awaitCondition { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Epub3Activity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * A book added to the reading list shows in the Library tab and on the server; a long press,
     * the delete button and the alert's confirmation take it off both.
     */
    @Test @Config(instrumentedPackages = ["$SANDBOX.readinglist"])
    fun readingListAddsAndLibraryDeletesABook() {
        showLibrary()
        controller.openTab(Tab.LIBRARY)
        @Suppress("UNCHECKED_CAST")
        val onServer = { server.state["booksui.readingList"] as Map<String, String>? ?: emptyMap() }
        Provider.readingListController.single.await().addToReadingList(listOf(guid(3)))
        // The test waits for both the server and the Library tab, because they update separately.
        awaitCondition { guid(3).toString() in onServer() && "Harbour Songs" in texts(root) }
        assertTrue(press(root, "Harbour Songs", long = true))
        root.findViewById<View>(R.id.booklibraryui_edit_mode_delete_button)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitCondition { guid(3).toString() !in onServer() && "Harbour Songs" !in texts(root) }
    }

    /**
     * Searches depth first and returns the first SearchView found in child order, or null when
     * there is none.
     */
    private fun searchView(view: View): SearchView? = when (view) {
        is SearchView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { searchView(view.getChildAt(it)) }
        else -> null
    }

    /** Clicks (or long-presses) the outermost such view that holds the shown [text]. */
    private fun press(view: View, text: String, long: Boolean = false): Boolean = when {
        // An invisible view is skipped together with its whole subtree.
        view.visibility != View.VISIBLE -> false
        (if (long) view.isLongClickable else view.hasOnClickListeners()) && text in texts(view) ->
            if (long) view.performLongClick() else view.performClick()
        // A parent is checked before its children, so the outermost match wins; any stops at the
        // first successful press, so at most one view is pressed.
        view is ViewGroup -> (0 until view.childCount).any { press(view.getChildAt(it), text, long) }
        else -> false
    }

    private companion object {
        /**
         * Each test adds its own suffix to this prefix in instrumentedPackages, so each test gets
         * a sandbox of its own.
         */
        const val SANDBOX = "fi.selbenix.booklibraryui.booksui.sandbox"
    }
}
