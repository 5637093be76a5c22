package fi.selbenix.common.urldownload

import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class URLDownloadQueueTest {
    private lateinit var server: StandInServer
    private lateinit var queue: URLDownloadQueue

    /**
     * Holds what onCompletion reported, so the assertions can run on the test thread.
     */
    private class Outcome(val download: URLDownload, val completed: Boolean, val error: Exception?)

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        queue = URLDownloadQueue("test", RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun url(path: String) = URL(server.base() + path)

    /**
     * outcome is written on the callback thread before countDown, and await returning makes that
     * write visible here.
     */
    private fun run(download: URLDownload): Outcome {
        val done = CountDownLatch(1)
        var outcome: Outcome? = null
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, completed: Boolean, error: Exception?) {
                outcome = Outcome(download, completed, error)
                done.countDown()
            }
        })
        queue.queueDownload(download)
        assertTrue("download did not finish", done.await(20, TimeUnit.SECONDS))
        return outcome!!
    }

    @Test
    fun fetchesPostsAndReportsStatusAndHeaders() {
        // The echo route returns the method, body and Content-Type it received, plus an ETag, so
        // one response checks both what was sent and the header parsing.
        server.route("/test/echo") { request ->
            StandInServer.json("""{"method":"${request.method}","body":"${request.text()}","type":"${request.header("Content-Type")}"}""")
                .header("ETag", "\"v1\"")
        }
        val download = queue.urlDownloadFactory.downloadToMemory(url("/test/echo"))
        download.requestMethod = URLDownload.RequestMethod.POST
        download.setContentType(ContentType.JSON)
        download.bytesToUpload = "hello".toByteArray()

        val outcome = run(download)

        assertTrue(outcome.completed)
        assertEquals(200, download.httpStatusCode)
        assertEquals("\"v1\"", download.etag)
        // ContentType.JSON goes out as "application/json", and the uploaded bytes arrive as the
        // body "hello".
        assertEquals("""{"method":"POST","body":"hello","type":"application/json"}""", download.responseAsUTF8String)

        // An error status still completes the exchange; its body is readable.
        server.route("/test/missing") { StandInServer.Response(404, "gone".toByteArray(), "text/plain") }
        val missing = run(queue.urlDownloadFactory.downloadToMemory(url("/test/missing")))
        assertTrue(missing.completed)
        assertEquals(404, missing.download.httpStatusCode)
        assertEquals("gone", missing.download.responseAsUTF8String)
    }

    @Test
    fun timedOutRequestIsRetriedAndFailsOnceRetriesAreUsedUp() {
        val attempts = AtomicInteger()
        server.route("/test/slow-once") {
            // Only the first attempt sleeps 1500 ms, past the 500 ms call timeout, so it times out
            // and the retry gets a fast answer: two attempts in all.
            if (attempts.incrementAndGet() == 1) Thread.sleep(1500)
            StandInServer.json("{}")
        }
        val slowOnce = queue.urlDownloadFactory.downloadToMemory(url("/test/slow-once"))
        slowOnce.setCallTimeout(500)
        val retried = run(slowOnce)
        assertTrue(retried.completed)
        assertEquals(200, slowOnce.httpStatusCode)
        assertEquals(2, attempts.get())

        val slowAttempts = AtomicInteger()
        server.route("/test/slow") {
            slowAttempts.incrementAndGet()
            Thread.sleep(1500)
            StandInServer.json("{}")
        }
        val slow = queue.urlDownloadFactory.downloadToMemory(url("/test/slow"))
        slow.setCallTimeout(300)
        // One retry is allowed and every attempt sleeps 1500 ms, past the 300 ms timeout, so there
        // are two attempts and the download fails with TimeoutException.
        slow.setMaxRetryCount(1)
        val failed = run(slow)
        assertFalse(failed.completed)
        assertTrue(failed.error is TimeoutException)
        assertEquals(2, slowAttempts.get())
    }

    @Test
    fun fileDownloadResumesAndRecognisesAFileAlreadyComplete() {
        // 5000 bytes of a repeating pattern, so an append at the wrong offset shows up in the byte
        // comparison.
        val body = ByteArray(5000) { (it % 251).toByte() }
        server.route("/test/file") { request -> StandInServer.ranged(request, body, "application/octet-stream") }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "resume.bin")

        // The first half is on disk: only the rest is asked for and appended.
        file.writeBytes(body.copyOf(2000))
        val resumed = run(queue.urlDownloadFactory.downloadToFile(url("/test/file"), file))
        assertTrue(resumed.completed)
        assertEquals(206, resumed.download.httpStatusCode)
        // 2000 bytes are already on disk, so the request starts at offset 2000 and the server
        // answers 206 with the remaining 3000 bytes.
        assertEquals("bytes=2000-", server.received.last().header("Range"))
        assertArrayEquals(body, file.readBytes())

        // The whole file is on disk: 416, then the retry finds it complete without refetching it.
        val complete = run(queue.urlDownloadFactory.downloadToFile(url("/test/file"), file))
        assertTrue(complete.completed)
        // With all 5000 bytes on disk, the last request asks from offset 4999, the final byte, and
        // the file's contents stay the same.
        assertEquals("bytes=4999-", server.received.last().header("Range"))
        assertArrayEquals(body, file.readBytes())
    }
}
