package fi.selbenix.common.richiefetch

import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.download.Download
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class FetchTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        server.route("/pack/") { request ->
            when (request.path) {
                "/pack/manifest.json" -> StandInServer.json(
                    """{"files": [{"path": "paywall.html", "url": "paywall.html", "size": 6},
                                  {"path": "icons/tab.png", "url": "${server.base()}/pack/tab.png", "size": 3}]}"""
                )
                "/pack/paywall.html" -> StandInServer.Response(200, "<html>".toByteArray(), "text/html")
                "/pack/tab.png" -> StandInServer.Response(200, byteArrayOf(1, 2, 3), "image/png")
                else -> StandInServer.status(404)
            }
        }
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Waits up to 20 seconds. Only the success callback sets succeeded, so a failure returns false
     * and a timeout fails the assertion.
     */
    private fun fetch(fetch: Fetch, assets: File, manifest: File): Boolean {
        val done = CountDownLatch(1)
        var succeeded = false
        fetch.startDownloadingManifest("${server.base()}/pack/manifest.json", manifest.path, assets.path, object : Download.DownloadDelegate {
            override fun onDownloadSuccess(download: Download) { succeeded = true; done.countDown() }
            override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) = Unit
            override fun onDownloadFail(download: Download, exception: Exception?) = done.countDown()
            override fun onDownloadProgress(download: Download, bytesDownloaded: Long, totalBytes: Long) = Unit
        })
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return succeeded
    }

    @Test
    fun fetchesTheManifestsFilesOnceAndKeepsACompletePack() {
        val base = RuntimeEnvironment.getApplication().filesDir
        val fetch = Fetch(base, File(base, "fetch-temp"), AppdataNetworkingImpl(RuntimeEnvironment.getApplication()))
        val assets = File(base, "pack-assets")
        val manifest = File(base, "pack")

        assertTrue(fetch(fetch, assets, manifest))
        assertEquals("<html>", File(assets, "paywall.html").readText())
        assertEquals(3, File(assets, "icons/tab.png").length())
        // The request count after a complete first fetch, used as the baseline.
        val requests = server.received.size

        assertTrue(fetch(fetch, assets, manifest))
        // With every file present, the second fetch sends no new request at all, not even for the
        // manifest.
        assertEquals(requests, server.received.size)

        File(assets, "paywall.html").delete()
        assertTrue(fetch(fetch, assets, manifest))
        // Deleting one file leaves the pack incomplete, so the next fetch brings the file back.
        assertTrue(File(assets, "paywall.html").exists())
    }
}
