/*
 * Runs BookDownloadInfoDownload against the test server for free and paid book guids, and checks
 * which tokens are asked for and sent. Each test writes a config whose book_prefix_url points at
 * the server. It then starts the download with a listener and idles the main looper until the
 * listener reports. RecordingTokenProvider plays back a scripted token sequence and records each
 * request reason. server.received shows how many requests reached the book's JSON.
 */
package fi.selbenix.booklibraryui.download

import android.content.Context
import org.robolectric.RuntimeEnvironment
import fi.selbenix.booklibraryui.BookLibraryUrlProvider
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.DownloadInfo
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.awaitCondition
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.shared.TokenProvider.RequestReason
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** Download info through the book library's own download: free items, and the entitlement re-check on 403. */
@RunWith(RobolectricTestRunner::class)
class BookDownloadInfoDownloadTest {
    private lateinit var server: StandInServer
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Hands out [tokens] in turn and records why it was asked. */
    private class RecordingTokenProvider(private vararg val tokens: String?) : TokenProvider {
        // Holds one entry per token call. Its size also picks which scripted token the next call
        // returns.
        val reasons = mutableListOf<RequestReason>()
        // Only the first scripted token counts here, so RecordingTokenProvider(null, "token-1")
        // reports no token even though its second call gives one.
        override val hasToken: Boolean get() = tokens.firstOrNull() != null
        override fun token(reason: RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) {
            reasons += reason
            // The nth call gets the nth token, and calls past the list get null from getOrNull.
            // For example, with no tokens the first call gets null.
            completion(tokens.getOrNull(reasons.size - 1))
        }
    }

    /**
     * Each test gets a new server, so received counts only that test's requests.
     */
    @Before fun startServer() { server = StandInServer.start() }

    @After fun stopServer() { server.stop() }

    private fun download(tokenProvider: TokenProvider, guid: String, free: Boolean): Pair<DownloadInfo?, FailureReason?> {
        // The same preferences name is reused in every test. setAppConfig rewrites the config each
        // time with the base of the server started for this test.
        val store = AppconfigStore(BooksConfig.serializer(), context.getSharedPreferences("books-config", 0))
        store.setAppConfig("""{"app_content_compositions": ["front"], "book_prefix_url": "${server.base()}/books-audio/info"}""")
        val networking = AppdataNetworkingImpl(context)
        val requirements = BookDownload.DownloadRequirements(
            BookLibraryUrlProvider(store), networking, networking, tokenProvider, CoverInfoProvider(fi.selbenix.booklibraryui.Provider.appContentProvider) { IntSize(1, 1) },
        )
        // Either listener callback sets this. The token passed to onDownloadCompleted is ignored.
        var result: Pair<DownloadInfo?, FailureReason?>? = null
        BookDownloadInfoDownload(requirements).downloadInfoForGuid(Guid.newGuid(guid)!!, MediaKind.BOOK, free, object : BookDownloadInfoDownload.Listener {
            override fun onDownloadCompleted(downloadInfo: DownloadInfo, token: String?) { result = downloadInfo to null }
            override fun onDownloadFailed(failureReason: FailureReason) { result = null to failureReason }
        })
        // This uses the feed package's awaitCondition, which idles the main looper until a
        // callback fires and fails after 10 s.
        awaitCondition { result != null }
        return result!!
    }

    @Test
    fun freeAudiobookInfoNeedsNoToken() {
        val tokens = RecordingTokenProvider()
        val (info, failure) = download(tokens, "6b3f0c1e-0000-4000-8000-000000000001", free = true)
        assertNull(failure)
        assertEquals("The Quiet Hours", info!!.title)
        assertTrue(info.audioItems!!.single().audioAsset!!.url.toString().endsWith("/books-audio/audio/silence.mp3"))
        // An empty list shows that the free item was fetched without a single token call.
        assertTrue(tokens.reasons.isEmpty())
    }

    @Test
    fun paidBookAsksForEntitlementsOnceAndStopsWhenNotEntitled() {
        val tokens = RecordingTokenProvider("token-1", "token-2")
        val (info, failure) = download(tokens, "6b3f0c1e-0000-4000-8000-000000000002", free = false)
        assertNull(info)
        assertEquals(FailureReason.NoEntitlements, failure)
        // First the token for the download, then one re-check after the 403; the repeated 403 ends it.
        assertTrue(tokens.reasons[0] is RequestReason.NoToken)
        assertTrue(tokens.reasons[1] is RequestReason.NoEntitlements)
        assertEquals(2, tokens.reasons.size)
        // There are two requests for the JSON: the first sent with token-1 and the retry after the
        // re-check sent with token-2.
        assertEquals(2, server.received.count { it.path.endsWith("000000000002.json") })
    }

    @Test
    fun retryAfterTheAccessCheckSendsTheTokenThatCheckGave() {
        // Signed out at first (401); the access check then gives a token, which the retry sends (403: not entitled).
        val tokens = RecordingTokenProvider(null, "token-1")
        // Here hasToken is false, because the first scripted token is null.
        val (_, failure) = download(tokens, "6b3f0c1e-0000-4000-8000-000000000002", free = false)
        assertEquals(FailureReason.NoEntitlements, failure)
        // last picks the retry, the second request for this JSON. Its header must carry the token
        // returned by the second token call.
        assertEquals("Bearer token-1", server.received.last { it.path.endsWith("000000000002.json") }.header("Authorization"))
    }

    @Test
    fun paidBookStopsWithoutSecondRequestWhenTheHostGivesNoToken() {
        // The second call, the re-check after the 403, returns null.
        val tokens = RecordingTokenProvider("token-1", null)
        val (_, failure) = download(tokens, "6b3f0c1e-0000-4000-8000-000000000002", free = false)
        assertEquals(FailureReason.NoEntitlements, failure)
        // A single request for the JSON shows that no retry follows a re-check that gives no
        // token. The failure is still NoEntitlements.
        assertEquals(1, server.received.count { it.path.endsWith("000000000002.json") })
    }
}
