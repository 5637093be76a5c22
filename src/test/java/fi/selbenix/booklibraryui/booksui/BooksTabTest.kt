package fi.selbenix.booklibraryui.booksui

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.content.DialogInterface
import android.graphics.Rect
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.MotionEvent
import android.widget.RatingBar
import android.widget.SeekBar
import com.google.gson.JsonObject
import android.view.ViewGroup
import android.widget.TextView
import android.support.v4.media.session.MediaSessionCompat
import androidx.appcompat.widget.SearchView
import androidx.media.MediaBrowserServiceCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.audiobooks.AudioLibraryTest
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerActivity
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerService
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.binding.FontProvider
import fi.selbenix.booklibraryui.books.ReadingActivity
import fi.selbenix.booklibraryui.epub3.Epub3Activity
import fi.selbenix.booklibraryui.epub3.EpubReaderFragment
import fi.selbenix.booklibraryui.playlists.PlaylistEdit
import fi.selbenix.common.Guid
import fi.selbenix.maggio.library.AppStartTest
import fi.selbenix.maggio.library.AppTestRunner
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.login.authentication.OauthSessionType
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.visibleTexts
import fi.selbenix.maggio.library.waitUntil
import java.net.HttpURLConnection
import java.net.URL
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.math.abs

/**
 * The book library as the launched app joins it (StandaloneApp.configureBooks → Richie.books →
 * the Books tab of the served app config): the featured composition's books, a book's details
 * opened by a tap, its reading list button (a signed-out user is asked to sign in, a signed-in one
 * adds the book), a free EPUB3 book read from its details (its position synced), an audiobook with
 * the miniplayer, an album's recommendations, rating and playlist, and a podcast episode downloaded for offline use;
 * a listening position from another device; a paid audiobook's sign-in and paywall, a paid episode's refusal;
 * a recommendations row opens only its covers' details, a list row its list;
 * signed out, the lists load with no sign-in until a paid book is opened; Back from details; the lists' and details'
 * views apart; a new font restyles the shown books; search without hits; a book in the old text format read from its details.
 */
@RunWith(AppTestRunner::class)
@Config(application = LibraryApplication::class)
class BooksTabTest : AppStartTest() {
    /**
     * Launches the app, signs in first if [signedIn], opens the Books tab (on its Podcasts tab if
     * [podcasts]) and there [title]'s details, scrolling down to it (if [item], tapping the innermost list item that shows it).
     */
    private fun launchToDetails(title: String, shown: (LibraryActivity) -> Boolean, podcasts: Boolean = false, signedIn: Boolean = false, item: Boolean = false): LibraryActivity {
        val main = launchToBooks(signedIn)
        if (podcasts) Provider.bookLibraryController.get()!!.openTab(Tab.PODCASTS)
        waitUntil(what = title) { press(main.window.decorView, title, innermost = item) || scrollDown(main.window.decorView) }
        waitUntil(what = "the book's details") { shown(main) }
        return main
    }

    /** Launches the app, signs in first if [signedIn] and opens the Books tab, once Featured lists its books. */
    private fun launchToBooks(signedIn: Boolean = false): LibraryActivity {
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        var next: Intent? = null
        waitUntil(what = "the main activity") { next = shadowOf(app).nextStartedActivity; next != null }
        val main = Robolectric.buildActivity(LibraryActivity::class.java, next).setup().visible().get()
        if (signedIn) signIn(main)
        val bar = main.findViewById<BottomNavigationView>(fi.selbenix.maggio.library.standalone.R.id.m_bottom_navigation_bar)!!
        bar.selectedItemId = bar.menu.getItem(2).itemId
        waitUntil(what = "the featured books") {
            main.visibleTexts().containsAll(listOf("The Lighthouse Log", "Winter Ledger", "Harbour Songs"))
        }
        return main
    }

    /** Taps the library's tab [title]. */
    private fun LibraryActivity.openBooksTab(title: String) {
        val tabs = findViewById<TabLayout>(R.id.booklibraryui_top_tab_bar)!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == title }.view.performClick()
    }

    /** In All books, taps the category Fiction, once it lists its books. */
    private fun LibraryActivity.openFiction() {
        openBooksTab(getString(R.string.booklibraryui_title_all_books))
        waitUntil(what = "the categories") { press(window.decorView, "Fiction") }
        waitUntil(what = "the category's books") { visibleTexts().containsAll(listOf("The Lighthouse Log", "Winter Ledger", "The Ferry Timetable")) }
    }

    /**
     * The books take the entitlements service token (BooksTokenProvider), which the sign-in page's
     * redirect ("?token=") hands back; the identity provider signed the one given here.
     */
    private fun signIn(main: LibraryActivity) {
        val login = Provider.async!!.oauth2LoginManager!!
        login.login(main)
        var browser: Intent? = null
        waitUntil(what = "the authorization page") { browser = shadowOf(app).nextStartedActivity; browser?.action == Intent.ACTION_VIEW }
        val authorize = URL(browser!!.dataString).openConnection() as HttpURLConnection
        authorize.instanceFollowRedirects = false
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location")))).setup()
        waitUntil(what = "the tokens") { login.hasAccessToken() }
        TemporaryObjectHolder.save("OauthSessionType", OauthSessionType.LOGIN)
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/signed-in?token=${login.currentAccessToken}"))).setup()
        waitUntil(what = "the service token") { Provider.async!!.entitlementsProvider!!.jwt != null }
    }

    /** The details' button [id] is shown and set up. */
    private fun LibraryActivity.shows(id: Int) = findViewById<View>(id)?.let { it.isShown && it.hasOnClickListeners() } == true

    @Test
    fun booksTabShowsFeaturedAndOpensDetails() {
        val main = launchToDetails("Harbour Songs", { it.visibleTexts().any { it.startsWith("Verses written by the water") } })
        // The reading list needs a signed-in user: a signed-out one is asked to sign in.
        main.findViewById<View>(R.id.booklibraryuiDetailSecondaryReadingListButton)!!.performClick()
        assertEquals(main.getString(R.string.booklibraryui_detail_reading_list_not_logged_in), ShadowToast.getTextOfLatestToast())
    }

    /** Signed in, the details' reading list button puts the book on the server's list (which needs a token). */
    @Test
    fun signedInReadingListButtonAddsTheBook() {
        val main = launchToDetails("Winter Ledger", { it.shows(R.id.booklibraryuiDetailSecondaryReadingListButton) })
        signIn(main)

        main.findViewById<View>(R.id.booklibraryuiDetailSecondaryReadingListButton)!!.performClick()
        waitUntil(what = "the server's reading list") {
            (server.state["booksui.readingList"] as Map<*, *>?)?.containsKey("7c1d2e3f-0000-4000-8000-000000000002") == true
        }
    }

    /**
     * Signed out, the library's own reads (ratings) go on without a token: no sign-in page opens, and
     * All books and a category list their books. A paid book's Read asks to sign in; a sign-in closed
     * without signing in (the identity provider's error redirect) ends that request, so Read asks again.
     */
    @Test
    fun signedOutBooksLoadWithoutSignInAndPaidBookAsksToSignIn() {
        val main = launchToBooks()
        main.openFiction()
        assertEquals(emptyList<Intent>(), signInPages())
        waitUntil(what = "Winter Ledger") { press(main.window.decorView, "Winter Ledger") }
        waitUntil(what = "its details") { main.shows(R.id.bookDetailsReadButton) }
        main.findViewById<View>(R.id.bookDetailsReadButton)!!.performClick()
        var page: Uri? = null
        waitUntil(what = "the sign-in page") { page = signInPages().firstOrNull()?.data; page != null }
        val cancelled = "${page!!.getQueryParameter("redirect_uri")}?error=access_denied&state=${page!!.getQueryParameter("state")}"
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(cancelled))).setup()
        waitUntil(what = "the sign-in page again") {
            main.findViewById<View>(R.id.bookDetailsReadButton)!!.performClick()
            signInPages().isNotEmpty()
        }
    }

    /** Back, the system's and the top bar's, goes from a book's details to the list; on the list, the root, it leaves as before. */
    @Test
    fun backGoesFromDetailsToTheList() {
        val main = launchToDetails("Harbour Songs", { it.shows(R.id.bookDetailsReadButton) })
        val list = { !main.shows(R.id.bookDetailsReadButton) && main.visibleTexts().contains("Winter Ledger") }
        main.onBackPressedDispatcher.onBackPressed()
        waitUntil(what = "the list") { list() }
        waitUntil(what = "Harbour Songs") { press(main.window.decorView, "Harbour Songs") }
        waitUntil(what = "the details again") { main.shows(R.id.bookDetailsReadButton) }
        shown(main.window.decorView, fi.selbenix.maggio.library.standalone.R.id.m_appbar_back_button)!!.performClick()
        waitUntil(what = "the list") { list() }
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    /**
     * Featured, a category and a book's details show each title, author, cover and button with its
     * word, none drawn over another (nor the library's tab bar over the first book).
     */
    @Test
    fun listsAndDetailsShowTextsAndButtonsApart() {
        val main = launchToBooks()
        val root = main.window.decorView
        val firstBook = { listOf(R.id.bookListItemCover, R.id.bookListItemTitle, R.id.bookListItemAuthor).map { shown(root, it)!! } }
        assertApart(listOf(main.findViewById<View>(R.id.booklibraryui_top_tab_bar)!!, shown(root, R.id.compositionListItemTitle)!!) + firstBook())
        main.openFiction()
        assertApart(firstBook())
        waitUntil(what = "The Ferry Timetable") { press(root, "The Ferry Timetable") }
        waitUntil(what = "its details") { main.shows(R.id.bookDetailsReadButton) }
        val buttons = mapOf(
            R.id.bookDetailsReadButton to R.string.booklibraryui_read,
            R.id.booklibraryuiDetailSecondaryDownloadButton to R.string.booklibraryui_detail_secondary_download_unselected,
            R.id.booklibraryuiDetailSecondaryReadingListButton to R.string.booklibraryui_detail_secondary_reading_list_unselected,
            R.id.booklibraryuiDetailSecondaryRateButton to R.string.booklibraryui_detail_secondary_rate_unselected,
        ).map { (id, word) -> shown(root, id)!!.also { assertEquals(listOf(main.getString(word)), visibleTexts(it)) } }
        val texts = listOf(R.id.bookDetailsCover, R.id.bookDetailsTitle, R.id.bookDetailsAuthor, R.id.bookDetailsDescription).map { shown(root, it)!! }
        assertApart(buttons + texts)
    }

    /** A font the host sets on the library once the books are shown restyles their titles. */
    @Test
    fun newFontRestylesTheShownBooks() {
        val main = launchToBooks()
        val title = shown(main.window.decorView, R.id.bookListItemTitle) as TextView
        val fonts = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DataBindingValueProvider.Fonts::class.java)) { _, method, _ ->
            Typeface.MONOSPACE.takeIf { method.name == "getBookListItemTitleFont" }
        } as DataBindingValueProvider.Fonts
        FontProvider.setProvider(fonts)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(Typeface.MONOSPACE, title.typeface)
    }

    /** A search for a word no book has says so. */
    @Test
    fun searchWithoutHitsSaysSo() {
        val main = launchToBooks()
        main.openBooksTab(main.getString(R.string.booklibraryui_title_search))
        waitUntil(what = "the search field") { main.findViewById<SearchView>(R.id.fragmentSearchSearchView)?.isShown == true }
        main.findViewById<SearchView>(R.id.fragmentSearchSearchView)!!.setQuery("zeppelin", true)
        val noResults = main.findViewById<TextView>(R.id.booklibraryui_search_no_results)!!
        waitUntil(what = "no results") { noResults.isShown }
        assertEquals(main.getString(R.string.booklibraryui_search_no_results), noResults.text.toString())
    }

    /** A free book in the old text format downloads from its details' Read and opens in the old-format reader. */
    @Test
    fun oldFormatBookOpensInItsReader() {
        val main = launchToBooks()
        main.openFiction()
        waitUntil(what = "The Ferry Timetable") { press(main.window.decorView, "The Ferry Timetable") }
        waitUntil(what = "its details") { main.shows(R.id.bookDetailsReadButton) }
        main.findViewById<View>(R.id.bookDetailsReadButton)!!.performClick()
        var intent: Intent? = null
        waitUntil(what = "the reader") { intent = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == ReadingActivity::class.java.name }; intent != null }
        val reader = Robolectric.buildActivity(ReadingActivity::class.java, intent).setup().get()
        // The title comes from the book's own files, once the served archive is decrypted and laid out.
        waitUntil(what = "the laid-out book") { reader.title == "The Ferry Timetable" }
    }

    private fun signInPages() = generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList()

    /** The first shown view with [id] under [view]. */
    private fun shown(view: View, id: Int): View? = when {
        view.visibility != View.VISIBLE -> null
        view.id == id -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shown(view.getChildAt(it), id) }
        else -> null
    }

    /** Each view has a size on the screen, and no two overlap. */
    private fun assertApart(views: List<View>) {
        val rects = views.map { view -> IntArray(2).also { view.getLocationOnScreen(it) }.let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) } }
        rects.forEachIndexed { i, rect ->
            assertFalse("${views[i]} has no size", rect.isEmpty)
            for (j in i + 1 until rects.size) assertFalse("${views[i]} over ${views[j]}", Rect.intersects(rect, rects[j]))
        }
    }

    /**
     * A free EPUB3 book downloads from its details and opens at its first chapter; reopened, where it
     * was left. The library started with the user signed in, so the position sync hands the position to the server.
     */
    @Test
    fun freeEpub3BookOpensAtItsFirstChapterAndKeepsPosition() {
        val main = launchToDetails("The Lighthouse Log", { it.shows(R.id.bookDetailsReadButton) }, signedIn = true)
        main.findViewById<View>(R.id.bookDetailsReadButton)!!.performClick()
        var intent: Intent? = null
        waitUntil(what = "the reader") { intent = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == Epub3Activity::class.java.name }; intent != null }
        var reader = Robolectric.buildActivity(Epub3Activity::class.java, intent).setup()
        var navigator = awaitNavigator(reader.get())
        assertTrue(navigator.currentLocator.value.href.toString().endsWith("text/chapter1.xhtml"))
        val guid = Guid.newGuid("7c1d2e3f-0000-4000-8000-000000000001")!!
        waitUntil(what = "the first chapter") { visibleTexts(navigator.requireView()).any { "First Light" in it } }
        @Suppress("UNCHECKED_CAST")
        val synced = { (server.state["booksaudio.positions"] as Map<String, JsonObject>?).orEmpty().values }
        waitUntil(what = "the synced position") {
            synced().any { it.getAsJsonObject("content_key")["id"].asString == guid.toString() && "chapter1.xhtml" in it["position"].toString() }
        }

        val library = fi.selbenix.booklibraryui.Provider.epub3Library.single.await()
        val publication = library.readiumRequirements(guid)!!.publication
        navigator.go(publication.locatorFromLink(publication.readingOrder[1])!!)
        waitUntil(what = "the kept position") { library.locatorStore.locator(guid)?.value?.href.toString().endsWith("text/chapter2.xhtml") }
        reader.pause().stop().destroy()
        reader = Robolectric.buildActivity(Epub3Activity::class.java, intent).setup()
        assertTrue(awaitNavigator(reader.get()).currentLocator.value.href.toString().endsWith("text/chapter2.xhtml"))
    }

    /**
     * The Podcasts tab's free audiobook plays from its details in the playback service (opened once
     * it can be streamed), and the Books tab's miniplayer shows it.
     */
    @Test @Config(shadows = [AudioLibraryTest.SessionTransport::class, AudioLibraryTest.SessionMetadata::class])
    fun audiobookPlaysFromItsDetailsWithMiniplayer() {
        val main = launchToDetails("The Quiet Hours", { it.shows(R.id.bookDetailsListenButton) }, podcasts = true)
        listenAndAwaitPlayer(main)
        whilePlaying("playing") { gateway().state.value?.state == PlayerEventListener.State.PLAYING }
        whilePlaying("the miniplayer") { miniplayerTitles(main.window.decorView).any { it == "The Quiet Hours" || it == "Chapter 1" } }
    }

    /**
     * Signed in, an album's details list the user's recommendations, send a rating, and one of its
     * tracks goes on a new playlist from the track's details.
     */
    @Test
    fun signedInAlbumDetailsRecommendRateAndAddToPlaylist() {
        val main = launchToDetails("Still Water", { it.shows(R.id.booklibraryuiDetailSecondaryRateButton) }, podcasts = true, signedIn = true)
        waitUntil(what = "the recommendations") { main.visibleTexts().containsAll(listOf("For you", "The Quiet Hours")) }

        // The rate dialog opens once the details have the user's ratings.
        waitUntil(what = "the rate dialog") {
            main.findViewById<View>(R.id.booklibraryuiDetailSecondaryRateButton)!!.performClick()
            ShadowAlertDialog.getLatestAlertDialog() != null
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        dialog.findViewById<RatingBar>(R.id.booklibraryuiRateBookRating)!!.rating = 4f
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        @Suppress("UNCHECKED_CAST")
        val ratings = { (server.state["booksaudio.ratings"] as Map<String, JsonObject>?)?.get("test-user") }
        waitUntil(what = "the server's rating") { ratings()?.get("6b3f0c1e-0000-4000-8000-000000000004")?.asInt == 4 }

        waitUntil(what = "Dawn") { press(main.window.decorView, "Dawn") }
        waitUntil(what = "the track's details") {
            main.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryReadingListButtonLabel)?.text == main.getString(R.string.booklibraryui_secondary_add_to_playlist)
        }
        main.findViewById<View>(R.id.booklibraryuiDetailSecondaryReadingListButton)!!.performClick()
        waitUntil(what = "a new playlist") { press(main.window.decorView, main.getString(R.string.booklibraryui_new_playlist)) }
        waitUntil(what = "the playlist's editor") { main.findViewById<View>(R.id.booklibraryui_action_bar_playlist_edit_button)?.isShown == true }
        main.findViewById<View>(R.id.booklibraryui_action_bar_playlist_edit_button)!!.performClick()
        @Suppress("UNCHECKED_CAST")
        val playlists = { (server.state["booksaudio.playlists.test-user"] as Map<String, JsonObject>?).orEmpty().values }
        waitUntil(what = "the server's playlist") {
            playlists().any { it["tracks"]?.toString()?.contains("6b3f0c1e-0000-4000-8000-000000000041") == true }
        }
    }

    /**
     * Signed in, a rating whose post fails (the server can't be reached) keeps the rate dialog open
     * with the code's message and Send enabled again.
     */
    @Test
    fun failedRatingPostShowsItsMessage() {
        val main = launchToDetails("Still Water", { it.shows(R.id.booklibraryuiDetailSecondaryRateButton) }, podcasts = true, signedIn = true)
        waitUntil(what = "the rate dialog") {
            main.findViewById<View>(R.id.booklibraryuiDetailSecondaryRateButton)!!.performClick()
            ShadowAlertDialog.getLatestAlertDialog() != null
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        dialog.findViewById<RatingBar>(R.id.booklibraryuiRateBookRating)!!.rating = 4f
        server.stop()
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil(what = "the message") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.booklibraryui_detail_rate_book_failed) }
            assertTrue(dialog.isShowing && dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        } finally {
            server = standin.StandInServer.start()
        }
    }

    /**
     * Signed in, a playlist of two album tracks (kept by the server) opens from My library with both
     * tracks listed, and its delete button removes it from the server.
     */
    @Test
    fun libraryPlaylistListsItsTracksAndDeletes() {
        val main = launchToDetails("Still Water", { it.shows(R.id.booklibraryuiDetailSecondaryRateButton) }, podcasts = true, signedIn = true)
        val tracks = listOf("41", "42").map { Guid.newGuid("6b3f0c1e-0000-4000-8000-0000000000$it")!! }
        fi.selbenix.booklibraryui.Provider.playlistStore.single.await().value!!.createPlaylist(PlaylistEdit.new(tracks, "Evening")).await()
        @Suppress("UNCHECKED_CAST")
        val playlists = { (server.state["booksaudio.playlists.test-user"] as Map<String, JsonObject>?).orEmpty().values }
        assertEquals(tracks.map { it.toString() }, playlists().single()["tracks"].asJsonArray.map { it.asString })

        Provider.bookLibraryController.get()!!.openTab(Tab.LIBRARY)
        waitUntil(what = "the playlist") { press(main.window.decorView, "Evening") }
        val seen = mutableSetOf<String>()
        waitUntil(what = "its tracks") { seen += main.visibleTexts(); seen.containsAll(listOf("Dawn", "Dusk")) || scrollDown(main.window.decorView) }
        // The header's button deletes the playlist, after a confirmation.
        waitUntil(what = "the delete button") {
            shownView(main.window.decorView, R.id.booklibraryuiDetailSecondaryReadingListButton)?.performClick() ?: scrollDown(main.window.decorView, -200)
        }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil(what = "the server's playlist gone") { playlists().isEmpty() }
    }

    /**
     * Signed in, with "Two Rivers" at part 2, 3 s on the server from another device (newer than any position kept
     * here, which the code offers only then): Listen opens it
     * there. Back at part 1 and paused, the player screen's Play offers both places (0:0 s here, 0:9 s
     * into the book there), and Jump plays part 2 from 3 s again.
     */
    @Test @Config(shadows = [AudioLibraryTest.SessionTransport::class, AudioLibraryTest.SessionMetadata::class])
    fun positionFromAnotherDeviceIsPickedUp() {
        val twoRivers = Guid.newGuid("6b3f0c1e-0000-4000-8000-000000000006")!!
        val user = java.util.UUID.nameUUIDFromBytes("test-user".toByteArray())
        server.state["booksaudio.positions"] = java.util.concurrent.ConcurrentHashMap(mapOf("tablet" to com.google.gson.JsonParser.parseString(
            """{"content_key": {"type": "audio", "id": "$twoRivers"}, "device_key": "tablet", "device_name": "Tablet", "user_key": "$user",
            "time": "${java.time.Instant.now().plusSeconds(3600).truncatedTo(java.time.temporal.ChronoUnit.SECONDS)}", "position": {"audio": {"track_index": 1, "track_time": 3000, "progress": 0.75}}}""").asJsonObject))
        val main = launchToDetails("Two Rivers", { it.shows(R.id.bookDetailsListenButton) }, podcasts = true, signedIn = true, item = true)
        val player = listenAndAwaitPlayer(main)
        val audiobookPlayer = fi.selbenix.booklibraryui.Provider.audiobookLibrary.single.await().audiobookPlayer!!
        assertEquals(twoRivers, audiobookPlayer.guid)
        val atPart2From3s = { audiobookPlayer.currentTocEntry?.title == "Part 2" && (audiobookPlayer.playbackState?.position ?: 0) >= 3000 }
        whilePlaying("part 2 from the tablet") { atPart2From3s() }

        player.findViewById<View>(R.id.audiobooksSkipPreviousButton)!!.performClick()
        whilePlaying("part 1") { audiobookPlayer.currentTocEntry?.title == "Part 1" && gateway().state.value?.state == PlayerEventListener.State.PLAYING }
        player.findViewById<View>(R.id.audiobooksPlayPauseButton)!!.performClick()
        var keptPart: Int? = null
        whilePlaying("paused, kept at part 1") {
            fi.selbenix.booklibraryui.Provider.audiobookLibrary.single.await().playingPositionForAudiobook(twoRivers) { keptPart = it?.fileIndex }
            gateway().state.value?.state == PlayerEventListener.State.PAUSED && keptPart == 0
        }
        player.findViewById<View>(R.id.audiobooksPlayPauseButton)!!.performClick()
        whilePlaying("the choice") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val choice = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        assertEquals(main.getString(R.string.audiobooks_position_choice_audio_title), shadowOf(choice).title)
        assertEquals(main.getString(R.string.audiobooks_position_choice_audio_message, "0:0 s", "0:9 s"), shadowOf(choice).message)
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        whilePlaying("part 2 again") { atPart2From3s() }
    }

    /**
     * A paid audiobook's Listen: signed out, it asks to sign in, and a sign-in closed without signing in ends the
     * request (the server refuses the download info); signed in without entitlements, the paywall shows, and closed,
     * the request ends. Each time the Download label returns from Cancel.
     */
    @Test
    fun paidAudiobookAsksToSignInThenShowsThePaywall() {
        val main = launchToDetails("Paid Stories", { it.shows(R.id.bookDetailsListenButton) }, podcasts = true)
        val label = main.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryDownloadButtonLabel)!!
        val idle = { label.text == main.getString(R.string.booklibraryui_detail_secondary_download_unselected) }
        val asked = { server.received.count { it.path == "/books-audio/info/6b3f0c1e-0000-4000-8000-000000000002.json" } }
        main.findViewById<View>(R.id.bookDetailsListenButton)!!.performClick()
        var page: Uri? = null
        waitUntil(what = "the sign-in page") { page = signInPages().firstOrNull()?.data; page != null }
        assertFalse(idle())
        val cancelled = "${page!!.getQueryParameter("redirect_uri")}?error=access_denied&state=${page!!.getQueryParameter("state")}"
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(cancelled))).setup()
        waitUntil(what = "the label back") { idle() && asked() == 1 }

        signIn(main)
        main.findViewById<View>(R.id.bookDetailsListenButton)!!.performClick()
        var paywall: android.webkit.WebView? = null
        waitUntil(what = "the paywall") { paywall = findWebView(main.window.decorView); paywall?.isShown == true }
        assertFalse(idle())
        // The page's close link.
        shadowOf(paywall!!).webViewClient.shouldOverrideUrlLoading(paywall, object : android.webkit.WebResourceRequest {
            override fun getUrl() = Uri.parse("maggio-callback:///close")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        waitUntil(what = "the label back after the paywall") { idle() }
        assertEquals(3, asked())
    }

    /**
     * Signed in, a paid podcast episode's Listen opens the player, which streams with the user's token; the server
     * refuses it (not entitled), and the player screen says so.
     */
    @Test @Config(shadows = [AudioLibraryTest.SessionTransport::class, AudioLibraryTest.SessionMetadata::class])
    fun paidEpisodeRefusedSaysSo() {
        val main = launchToDetails("Talk of the town", { it.visibleTexts().contains("Episode 2: Members only") || scrollDown(it.window.decorView) }, podcasts = true, signedIn = true)
        waitUntil(what = "Episode 2") { press(main.window.decorView, "Episode 2: Members only") }
        waitUntil(what = "the episode's details") { main.shows(R.id.bookDetailsListenButton) }
        val player = listenAndAwaitPlayer(main)
        val label = player.findViewById<TextView>(R.id.audiobooksNoConnectionLabel)!!
        whilePlaying("the message") { label.text == main.getString(R.string.audiobooksNetworkError) }
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.audiobooksNoConnectionContainer)!!.visibility)
        assertTrue(server.received.any { it.path == "/books-audio/audio/members/silence.mp3" && it.query.containsKey("token") })
    }

    private fun findWebView(view: View): android.webkit.WebView? = view as? android.webkit.WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    /**
     * On the Podcasts tab, a tap on the "More like this" row beside its covers opens nothing (its group title names no
     * book list), a tap on a cover there opens the book's details, and the "In parts" row opens its book list.
     */
    @Test
    fun recommendationsRowOpensOnlyItsCoversAndListRowItsList() {
        val main = launchToBooks()
        val root = main.window.decorView
        Provider.bookLibraryController.get()!!.openTab(Tab.PODCASTS)
        val row = { row(root, "More like this") }
        waitUntil(what = "the recommendations row") { row() != null || scrollDown(root) }
        row()!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("nothing opens over the row", row()?.isShown == true)
        waitUntil(what = "Three Winters") { press(row()!!, "Three Winters") }
        waitUntil(what = "its details") { main.shows(R.id.bookDetailsListenButton) }
        main.onBackPressedDispatcher.onBackPressed()
        waitUntil(what = "In parts") { press(root, "In parts") || scrollDown(root) }
        waitUntil(what = "its list") { shown(root, R.id.booklibrary_book_list_view) != null && main.visibleTexts().containsAll(listOf("Three Winters", "Two Rivers")) }
    }

    /** The shown composition row under [view] that shows [title]. */
    private fun row(view: View, title: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view.id == R.id.compositionListItemContainer && title in visibleTexts(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { row(view.getChildAt(it), title) }
        else -> null
    }

    /** The Podcasts tab's podcast lists its episodes; a free one downloads for offline use from its details. */
    @Test
    fun podcastEpisodeDownloadsForOffline() {
        // media3's downloads wait for a validated network (its default requirement), as on a device.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        val main = launchToDetails("Talk of the town", { it.visibleTexts().containsAll(listOf("Episode 1: Free", "Episode 2: Members only")) || scrollDown(it.window.decorView) }, podcasts = true)
        waitUntil(what = "Episode 1") { press(main.window.decorView, "Episode 1: Free") }
        waitUntil(what = "the episode's details") { main.shows(R.id.booklibraryuiDetailSecondaryDownloadButton) }
        val label = main.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryDownloadButtonLabel)!!
        assertEquals(main.getString(R.string.booklibraryui_detail_secondary_download_unselected), label.text)
        main.findViewById<View>(R.id.booklibraryuiDetailSecondaryDownloadButton)!!.performClick()
        waitUntil(what = "the downloaded episode") { label.text == main.getString(R.string.booklibraryui_detail_secondary_download_selected) }
    }

    /**
     * A free podcast episode plays from its details (Listen) in the player, opened once, and the
     * miniplayer shows it.
     */
    @Test @Config(shadows = [AudioLibraryTest.SessionTransport::class, AudioLibraryTest.SessionMetadata::class])
    fun freePodcastEpisodePlaysWithMiniplayer() {
        val main = launchToDetails("Talk of the town", { it.visibleTexts().contains("Episode 1: Free") || scrollDown(it.window.decorView) }, podcasts = true)
        waitUntil(what = "Episode 1") { press(main.window.decorView, "Episode 1: Free") }
        waitUntil(what = "the episode's details") { main.shows(R.id.bookDetailsListenButton) }
        listenAndAwaitPlayer(main)
        whilePlaying("playing") { gateway().state.value?.state == PlayerEventListener.State.PLAYING }
        whilePlaying("the miniplayer") { miniplayerTitles(main.window.decorView).contains("Episode 1: Free") }
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == AudiobookPlayerActivity::class.java.name })
    }

    /**
     * On the player screen of an audiobook in parts, Next goes to part 2; paused there, the seek bar
     * dragged to 4 s of the 6 s part moves playback there; Previous goes back to part 1.
     */
    @Test @Config(shadows = [AudioLibraryTest.SessionTransport::class, AudioLibraryTest.SessionMetadata::class])
    fun playerScreenSkipsPartsAndSeeks() {
        val main = launchToDetails("Three Winters", { it.shows(R.id.bookDetailsListenButton) }, podcasts = true, item = true)
        val player = listenAndAwaitPlayer(main)
        val audiobookPlayer = fi.selbenix.booklibraryui.Provider.audiobookLibrary.single.await().audiobookPlayer!!
        val state = { gateway().state.value?.state }
        whilePlaying("playing") { state() == PlayerEventListener.State.PLAYING }
        player.findViewById<View>(R.id.audiobooksSkipNextButton)!!.performClick()
        whilePlaying("part 2") { audiobookPlayer.currentTocEntry?.title == "Part 2" && state() == PlayerEventListener.State.PLAYING }
        player.findViewById<View>(R.id.audiobooksPlayPauseButton)!!.performClick()
        whilePlaying("paused") { state() == PlayerEventListener.State.PAUSED }

        val bar = player.findViewById<SeekBar>(R.id.audiobooksPositionSeekBar)!!
        // The screen is not shown (see listenAndAwaitPlayer): the bar gets a width of its own; the finger goes down at its start.
        bar.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY))
        bar.layout(0, 0, 600, 48)
        val x = bar.paddingLeft + 4f / 6 * (600 - bar.paddingLeft - bar.paddingRight)
        listOf(bar.paddingLeft.toFloat() to MotionEvent.ACTION_DOWN, x to MotionEvent.ACTION_MOVE, x to MotionEvent.ACTION_UP).forEach { (at, action) ->
            bar.onTouchEvent(MotionEvent.obtain(0, 0, action, at, 24f, 0))
        }
        // Where the bar was let go (the bar's pixels round it to about 4 s).
        whilePlaying("the new position") { abs((audiobookPlayer.playbackState?.position ?: 0) - bar.progress) < 50 && bar.progress in 3900..4200 }

        player.findViewById<View>(R.id.audiobooksSkipPreviousButton)!!.performClick()
        whilePlaying("part 1") { audiobookPlayer.currentTocEntry?.title == "Part 1" }
    }

    private fun gateway() = Provider.bookLibraryController.get()!!.audioPlayerGateway

    /**
     * Binds the player to its service (as the system would), taps Listen and starts the player screen it asks for.
     * That screen's seek bar animates to the part's end, and Robolectric's choreographer would run all its frames
     * at once, moving the clock (and playback) there: it is paused, and [whilePlaying] moves the clock.
     */
    private fun listenAndAwaitPlayer(main: LibraryActivity): AudiobookPlayerActivity {
        val service = Robolectric.buildService(AudiobookPlayerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudiobookPlayerService::class.java), service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        AudioLibraryTest.SessionTransport.callback = AudiobookPlayerService::class.java.getDeclaredField("mediaSessionCallback")
            .apply { isAccessible = true }.get(service) as MediaSessionCompat.Callback
        main.findViewById<View>(R.id.bookDetailsListenButton)!!.performClick()
        var intent: Intent? = null
        waitUntil(what = "the player") { intent = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == AudiobookPlayerActivity::class.java.name }; intent != null }
        // Not made visible: the legacy graphics of the test host can't decode the cover file it shows.
        val player = Robolectric.buildActivity(AudiobookPlayerActivity::class.java, intent).create().start().resume().get()
        AudioLibraryTest.SessionMetadata.player = fi.selbenix.booklibraryui.Provider.audiobookLibrary.single.await().audiobookPlayer!!
        ShadowChoreographer.setPaused(true)
        return player
    }

    /** Waits for [condition] while the clock runs about as fast as the wait. */
    private fun whilePlaying(what: String, condition: () -> Boolean) =
        waitUntil(what = what) { ShadowSystemClock.advanceBy(Duration.ofMillis(20)); condition() }

    /** The shown view [id] under [view]. */
    private fun shownView(view: View, id: Int): View? = when {
        view.visibility != View.VISIBLE -> null
        view.id == id -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shownView(view.getChildAt(it), id) }
        else -> null
    }

    private fun miniplayerTitles(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view.id == R.id.booklibraryui_miniplayer_title -> listOf((view as TextView).text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { miniplayerTitles(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun awaitNavigator(reader: Epub3Activity): EpubNavigatorFragment {
        var navigator: EpubNavigatorFragment? = null
        waitUntil(what = "the navigator") {
            val fragment = reader.supportFragmentManager.fragments.filterIsInstance<EpubReaderFragment>().firstOrNull()
            navigator = fragment?.childFragmentManager?.findFragmentByTag("EpubNavigatorFragment") as? EpubNavigatorFragment
            navigator?.view != null
        }
        return navigator!!
    }

    /** Scrolls the shown lists a step down (up with a negative [dy]; the test host's screen is small); false. */
    private fun scrollDown(view: View, dy: Int = 200): Boolean {
        if (view.visibility != View.VISIBLE) return false
        if (view is RecyclerView && view.canScrollVertically(dy)) view.scrollBy(0, dy)
        if (view is ViewGroup) (0 until view.childCount).forEach { scrollDown(view.getChildAt(it), dy) }
        return false
    }

    /** Clicks the outermost (or [innermost]) shown clickable view that holds [text]. */
    private fun press(view: View, text: String, innermost: Boolean = false): Boolean = when {
        view.visibility != View.VISIBLE -> false
        innermost && view is ViewGroup && (0 until view.childCount).any { press(view.getChildAt(it), text, true) } -> true
        view.hasOnClickListeners() && text in visibleTexts(view) -> view.performClick()
        !innermost && view is ViewGroup -> (0 until view.childCount).any { press(view.getChildAt(it), text) }
        else -> false
    }
}
