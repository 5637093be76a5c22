/*
 * Exercises the SDK as a host app would, against a StandInServer, with a token provider that never
 * supplies a token and an analytics listener that records events. After Richie.start, the ads,
 * editions and books callbacks must all deliver. The editions feed is then updated and its first
 * page read. The paid and free editions are downloaded through a Download listener, and the free
 * one is opened in EditionsReaderActivity. Each asynchronous step is awaited by idling the main
 * looper until a flag or value set in a callback shows up.
 */
package fi.selbenix.editions

import android.content.Intent
import fi.selbenix.Richie
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.reader.editions.EditionsReaderActivity
import fi.selbenix.maggio.library.AppTestRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import standin.EditionsEndpoints
import standin.StandInServer

/**
 * The public SDK entry as a host app calls it: Richie.start, then ads, books and editions from the
 * SDK app config; with the editions, the catalog, a paid edition refused without a token, a free one
 * downloaded (the native-rendered variant) and shown in the Compose reader.
 */
@RunWith(AppTestRunner::class)
class SdkEntryTest {
    private lateinit var server: StandInServer
    private val events = mutableListOf<AnalyticsEvent>()

    /**
     * Reports no token and completes every request with null at once, so the paid edition is
     * refused and the Authorization header count below can be zero.
     */
    private val noToken = object : TokenProvider {
        override val hasToken = false

        override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) = completion(null)
    }

    @Before
    fun setUp() {
        server = StandInServer.start()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Sets done on success and on failure, keeping the error for a failure. Cancel and progress
     * leave it unset, so a canceled download would leave the waiting loop to time out.
     */
    private inner class Download : DownloadProgressListener {
        var done = false
        var error: Throwable? = null

        override fun editionWillStartDownload(edition: Edition) = Unit

        override fun editionDownloadProgress(edition: Edition, progress: Float, isBeingPreparedForPresentation: Boolean, downloadedBytes: Long, expectedTotalBytes: Long) = Unit

        override fun editionDidDownload(edition: Edition) {
            done = true
        }

        override fun editionDidFailDownload(edition: Edition, error: Throwable?) {
            this.error = error
            done = true
        }

        override fun editionDownloadCanceled(edition: Edition) = Unit
    }

    @Test
    fun aHostAppGetsAdsBooksAndEditionsFromTheSdk() {
        // Richie.start comes before the ads, editions and books requests, which then load from the
        // SDK app config fetched for this app id.
        Richie.start(EditionsEndpoints.APP_ID, RuntimeEnvironment.getApplication())
        var ads: AdManager? = null
        var books: BookLibraryController? = null
        var editions: Editions? = null
        Richie.ads { ads = it }
        Richie.editions(noToken, object : AnalyticsListener {
            override fun onAnalyticsEvent(event: AnalyticsEvent) {
                events += event
            }
        }) { editions = it }
        Richie.books(noToken) { books = it }
        waitUntil { ads != null && editions != null && books != null }
        assertTrue(server.received.any { it.path == "/richie-sdk/${EditionsEndpoints.APP_ID}/appconfig.json" })

        var updated = false
        editions!!.updateFeed { updated = it }
        waitUntil { updated }
        var page: Page? = null
        editions!!.editionProvider.editions(listOf("demo/daily"), null, null).next { page = it.getOrThrow() }
        waitUntil { page != null }
        // The page lists the paid edition first and the free one second, and destructuring takes
        // just those two.
        val (paid, free) = page!!.editions
        assertEquals(listOf("Demo Daily 2/2024", "Demo Daily 1/2024"), listOf(paid.title, free.title))

        val refused = Download()
        editions!!.editionPresenter.downloadEdition(paid, refused)
        waitUntil { refused.done }
        // Without a token, the paid edition fails with NoToken rather than being downloaded.
        assertEquals(DownloadInfoException.NoToken, refused.error)

        val download = Download()
        editions!!.editionPresenter.downloadEdition(free, download)
        waitUntil { download.done }
        assertEquals(null, download.error)
        assertEquals(listOf(free.id), editions!!.downloadedEditionsProvider.downloadedEditions().map { it.edition.id })
        // No request in the whole session carried an Authorization header.
        assertEquals(0, server.received.count { it.header("Authorization") != null })
        // The native-rendered variant was downloaded, as the (stand-in) renderer is there.
        assertTrue(server.received.any { it.path.endsWith("-${EditionsEndpoints.NATIVE_VARIANT}-1.tar") })

        var intent: Intent? = null
        editions!!.editionPresenter.getOpenEditionIntent(free) { readerIntent, error ->
            assertEquals(null, error)
            intent = readerIntent
        }
        waitUntil { intent != null }
        // The returned intent is copied and pointed explicitly at EditionsReaderActivity so
        // Robolectric can build that activity from it. setup runs the activity through create,
        // start and resume.
        val reader = Robolectric.buildActivity(EditionsReaderActivity::class.java, Intent(intent).setClass(RuntimeEnvironment.getApplication(), EditionsReaderActivity::class.java)).setup().get()
        // A page-navigation event shows the reader reached a page, and the start-reading event
        // must already have been sent by then.
        waitUntil { events.any { it.name == AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE } }
        assertNotNull(events.firstOrNull { it.name == AnalyticsEventId.EVENT_DID_START_READING })
        assertTrue(!reader.isFinishing)
    }
}
