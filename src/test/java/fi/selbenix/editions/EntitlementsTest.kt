/*
 * Drives DownloadInfoProvider against a StandInServer to check how download info for an edition is
 * fetched, refused or parsed. Each request builds a fresh provider with a scripted TokenProvider,
 * subscribes to its single result and idles the main looper until a success or a failure arrives.
 * The tests then check the outcome, the reasons tokens were asked for and the requests the server
 * recorded. A free edition's archive is downloaded and opened with TarIndex using the returned key
 * and IV, and DownloadInfoParser is checked directly on hand-written JSON.
 */
package fi.selbenix.editions

import org.robolectric.RuntimeEnvironment
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.internal.entitlements.DownloadInfo
import fi.selbenix.editions.internal.entitlements.DownloadInfoParser
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.reader.loading.TarIndex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class EntitlementsTest {
    private lateinit var server: StandInServer

    /** Hands out the given tokens in turn, recording why each was asked for. */
    private class Tokens(vararg tokens: String?) : TokenProvider {
        /**
         * Null entries count as a missing token: hasToken looks only at the head of the queue and
         * token() hands the null on. So Tokens(null) reports no token and answers null, and so
         * does an empty Tokens().
         */
        val queue = tokens.toMutableList()
        val reasons = mutableListOf<TokenProvider.RequestReason>()
        override val hasToken: Boolean get() = queue.firstOrNull() != null

        override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) {
            reasons += reason
            // Once the queue is empty, every further request completes with null rather than
            // failing.
            completion(if (queue.isEmpty()) null else queue.removeAt(0))
        }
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
     * A new provider per request, pointed at the server's download-info endpoint and accepting
     * only the jpeg variant, which the refusal test later checks in the query.
     */
    private fun provider(tokens: TokenProvider) = DownloadInfoProvider(
        URL(server.base() + "/editions/download-info"),
        AppdataNetworkingImpl(RuntimeEnvironment.getApplication()),
        tokens,
        arrayOf("jpeg"),
    )

    private fun request(tokens: TokenProvider, guid: String, skipUuid: Boolean): Result<DownloadInfo> {
        var result: Result<DownloadInfo>? = null
        provider(tokens).downloadInfo(guid, skipUuid).subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        waitUntil { result != null }
        // The !! cannot meet null: waitUntil returns only once a callback has set result, and
        // otherwise throws when its deadline passes.
        return result!!
    }

    @Test
    fun paidEditionsStayRefused() {
        // 400 without a token; the retry with a token meets 403.
        val noToken = Tokens("user-token")
        assertEquals(DownloadInfoException.NoEntitlements, request(noToken, PAID_ISSUE, skipUuid = true).exceptionOrNull())
        // single() also proves that exactly one token was asked for in this exchange.
        assertTrue(noToken.reasons.single() is TokenProvider.RequestReason.NoToken)
        // 403, then 403 again after asking for a token for this edition.
        val refused = Tokens("user-token", "user-token-2")
        assertEquals(DownloadInfoException.NoEntitlements, request(refused, PAID_ISSUE, skipUuid = false).exceptionOrNull())
        assertTrue(refused.reasons.last() is TokenProvider.RequestReason.NoEntitlements)
        // 401 twice: the entitlement has expired.
        val expired = Tokens("expired-1", "expired-2")
        assertEquals(DownloadInfoException.EntitlementsExpired, request(expired, PAID_ISSUE, skipUuid = false).exceptionOrNull())
        assertEquals(TokenProvider.RequestReason.NoAccess, expired.reasons.last())
        // No token at all.
        assertEquals(DownloadInfoException.NoToken, request(Tokens(null), PAID_ISSUE, skipUuid = false).exceptionOrNull())
        // Every recorded request for the paid edition's JSON, across all four scenarios above,
        // carried accepted_variants=jpeg.
        assertTrue(server.received.filter { it.path.endsWith("$PAID_ISSUE.json") }.all { it.query["accepted_variants"] == "jpeg" })
    }

    @Test
    fun freeEditionsGiveTheArchiveAndTheKeyThatOpensIt() {
        val info = request(Tokens(), FREE_ISSUE, skipUuid = true).getOrThrow()
        assertEquals(1, info.archiveVersion)
        // With an empty Tokens, the free edition is fetched without any Authorization header.
        assertEquals(null, server.received.last().header("Authorization"))
        val archive = File(RuntimeEnvironment.getApplication().cacheDir, "archive.tar")
        archive.writeBytes(info.archiveUrl.readBytes())

        // The key and IV from the download info open the archive, and the test expects twelve
        // entries in it.
        val index = TarIndex.create(archive, info.decryptKey, info.iv)
        assertEquals(12, index.entries.size)
        val links = String(index.entryBytes(index.entries.getValue("pages/2.json"))!!)
        assertTrue(links, links.contains("example.com"))
        // Each entry decrypts on its own, from the IV before its header.
        assertEquals(0xFF.toByte(), index.entryBytes(index.entries.getValue("pages/4.jpg"))!![0])
        // Without the key the archive does not read as a tar.
        assertTrue(TarIndex.create(archive, null, null).entries.isEmpty())
    }

    @Test
    fun parsesOnlyCompleteDownloadInfo() {
        // package_version, not metadata_version, becomes archiveVersion, and source_iv becomes
        // dataIv.
        val complete = """{"archive_url":"http://h/a.tar","metadata_url":"http://h/m.json","metadata_version":2,"package_version":3,"key":"00","source_iv":"11"}"""
        val parsed = DownloadInfoParser.parse(complete) as DownloadInfoParser.Result.Ok
        assertEquals(3, parsed.downloadInfo.archiveVersion)
        assertEquals("11", parsed.downloadInfo.dataIv)
        // Dropping the key, removing source_iv or setting package_version to 0 each gives
        // InvalidEntitlement, while a malformed archive URL gives ParsingFailed instead.
        assertEquals(DownloadInfoParser.Result.InvalidEntitlement, DownloadInfoParser.parse(complete.replace("\"key\":\"00\",", "")))
        assertEquals(DownloadInfoParser.Result.InvalidEntitlement, DownloadInfoParser.parse(complete.replace("\"source_iv\":\"11\"", "\"x\":1")))
        assertEquals(DownloadInfoParser.Result.InvalidEntitlement, DownloadInfoParser.parse(complete.replace("\"package_version\":3", "\"package_version\":0")))
        assertEquals(DownloadInfoParser.Result.ParsingFailed, DownloadInfoParser.parse(complete.replace("http://h/a.tar", "nonsense")))
    }
}
