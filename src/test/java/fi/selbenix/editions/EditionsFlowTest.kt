package fi.selbenix.editions

import android.Manifest
import android.app.Application
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.IssueReadingActivity
import fi.selbenix.editions.reader.editions.EditionsReaderActivity
import fi.selbenix.editions.reader.fragments.PagesFragment
import fi.selbenix.editions.reader.view.PageView
import fi.selbenix.editions.reader.view.SpreadPager
import fi.selbenix.editions.reader.view.SpreadView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.EditionsEndpoints
import standin.StandInServer

/**
 * The editions module as the app uses it: set up from the app config, catalog, download of a free
 * edition (download info, archive, decryption, tar index), refusal of a paid one, opening and
 * turning pages in the reader.
 */
@RunWith(RobolectricTestRunner::class)
class EditionsFlowTest {
    private lateinit var server: StandInServer
    /**
     * Analytics events received by the listener; the Compose part clears the list so it can check
     * which event comes first.
     */
    private val events = mutableListOf<AnalyticsEvent>()

    /**
     * Never has a token, so the paid edition fails with NoToken and no request carries
     * Authorization.
     */
    private val noToken = object : TokenProvider {
        override val hasToken = false

        override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) = completion(null)
    }

    @Before
    fun setUp() {
        server = StandInServer.start()
        val application = RuntimeEnvironment.getApplication()
        // Grants the Robolectric application network permissions before the module runs.
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // Clears shared singletons so that state from another test cannot leak in.
        EditionsHolder.instance = null
        EditionsReader.invalidateInstance()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * done is set on both success and failure, with error left null on success; a cancel sets only
     * canceled and leaves done false.
     */
    private inner class Download : DownloadProgressListener {
        var done = false
        var canceled = false
        var error: Throwable? = null
        var progress = 0f

        override fun editionWillStartDownload(edition: Edition) = Unit

        override fun editionDownloadProgress(edition: Edition, progress: Float, isBeingPreparedForPresentation: Boolean, downloadedBytes: Long, expectedTotalBytes: Long) {
            this.progress = progress
        }

        override fun editionDidDownload(edition: Edition) {
            done = true
        }

        override fun editionDidFailDownload(edition: Edition, error: Throwable?) {
            this.error = error
            done = true
        }

        override fun editionDownloadCanceled(edition: Edition) {
            canceled = true
        }
    }

    @Test
    fun downloadsOpensAndTurnsThePagesOfAFreeEdition() {
        val editions = Editions(EditionsEndpoints.APP_ID, noToken, object : AnalyticsListener {
            override fun onAnalyticsEvent(event: AnalyticsEvent) {
                events += event
            }
        }, RuntimeEnvironment.getApplication(), null)
        var initialized: Boolean? = null
        editions.initialize { initialized = it }
        waitUntil { initialized != null }
        assertEquals(true, initialized)
        var updated = false
        editions.updateFeed { updated = it }
        waitUntil { updated }

        var page: Page? = null
        editions.editionProvider.editions(listOf("demo/daily"), null, null).next { page = it.getOrThrow() }
        waitUntil { page != null }
        // Destructured in list order, so the paid edition comes first and the free one second.
        val (paid, free) = page!!.editions

        val refused = Download()
        editions.editionPresenter.downloadEdition(paid, refused)
        waitUntil { refused.done }
        // The error must be the NoToken object itself, compared by equality.
        assertEquals(DownloadInfoException.NoToken, refused.error)

        // An edition deleted while it downloads ends that download; it can be downloaded again.
        val deleted = Download()
        var removed = false
        editions.editionPresenter.downloadEdition(free, deleted)
        // Deletion is requested right after the download starts, and the test waits for both the
        // cancel callback and the delete completion.
        editions.downloadedEditionsManager.deleteEdition(free.id) { removed = true }
        waitUntil { deleted.canceled && removed }

        // A download whose archive fails can be started again.
        server.state[EditionsEndpoints.ARCHIVES_UNAVAILABLE] = true
        val failed = Download()
        editions.editionPresenter.downloadEdition(free, failed)
        waitUntil { failed.done }
        assertNotNull(failed.error)
        server.state.remove(EditionsEndpoints.ARCHIVES_UNAVAILABLE)

        val download = Download()
        editions.editionPresenter.downloadEdition(free, download)
        waitUntil { download.done }
        assertEquals(null, download.error)
        assertTrue(editions.downloadedEditionsProvider.isEditionDownloaded(free.id))
        assertEquals(listOf(free.id), editions.downloadedEditionsProvider.downloadedEditions().map { it.edition.id })

        var intent: Intent? = null
        // The callback asserts that there is no error and keeps the intent; waitUntil blocks until
        // the intent is set.
        editions.editionPresenter.getOpenEditionIntent(free) { readerIntent, error ->
            assertEquals(null, error)
            intent = readerIntent
        }
        waitUntil { intent != null }
        val activity = Robolectric.buildActivity(IssueReadingActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("fragment_pages") as PagesFragment
        assertEquals(0, fragment.currentPage.indexInIssue)

        val pager = activity.findViewById<SpreadPager>(R.id.maggioReaderSpreadsPager)!!
        // Moving the pager to item 1 brings page index 1; analytics reports it counting from one,
        // as page "2" of "4".
        pager.currentItem = 1
        waitUntil { fragment.currentPage.indexInIssue == 1 }
        // The page views of both attached spreads must have images before the navigation event is
        // checked.
        val shown = (pager.getChildAt(0) as SpreadView).pageViews + (pager.getChildAt(1) as SpreadView).pageViews
        waitUntil { shown.all(PageView::hasImage) }
        val pageView = events.filter { it.name == AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE }.last()
        assertEquals("2", pageView.parameters["IssuePageNumber"])
        assertEquals("4", pageView.parameters["IssuePageCount"])
        assertNotNull(events.firstOrNull { it.name == AnalyticsEventId.EVENT_DID_START_READING })
        assertEquals(0, server.received.count { it.header("Authorization") != null })
        // The native-rendered variant was downloaded, as the (stand-in) renderer is there.
        assertTrue(server.received.any { it.path.endsWith("-${EditionsEndpoints.NATIVE_VARIANT}-1.tar") })

        // The Compose reader shows the same presentation.
        events.clear()
        // Copies the reader intent and retargets it at the Compose activity, so both readers open
        // the same edition.
        val composeIntent = Intent(intent).setClass(activity, EditionsReaderActivity::class.java)
        val composeReader = Robolectric.buildActivity(EditionsReaderActivity::class.java, composeIntent).setup().get()
        waitUntil { events.any { it.name == AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE } }
        // After the clear, the Compose reader's first event is the start of reading, and a page
        // navigation event follows.
        assertEquals(AnalyticsEventId.EVENT_DID_START_READING, events.first().name)
        assertTrue(!composeReader.isFinishing)
    }
}
