package fi.selbenix.booklibraryui.booksui

import android.app.Application
import org.robolectric.RuntimeEnvironment
import fi.selbenix.booklibraryui.epub3.Epub3DrmKeys
import fi.selbenix.booklibraryui.epub3.ReadiumBridge
import fi.selbenix.common.Guid
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer
import java.io.File
import java.net.URL

/** An EPUB3 file is encrypted entry by entry: it opens only with the keys its download info hands out. */
@RunWith(RobolectricTestRunner::class)
class Epub3DrmTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun encryptedEpub3OpensOnlyWithItsKeys() {
        val server = StandInServer.start()
        val guid = Guid.newGuid("7c1d2e3f-0000-4000-8000-000000000001")!!
        val file = File(context.cacheDir, "book.epub")
        try {
            URL("${server.base()}/books-ui/epub3/$guid.epub").openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        } finally {
            server.stop()
        }
        val right = Epub3DrmKeys("0f1e2d3c4b5a69788796a5b4c3d2e1f0", "3b9f1c2d4e5a6b7c8d9e0f1a2b3c4d5e6f708192a3b4c5d6e7f8091a2b3c4d5e")
        val wrong = Epub3DrmKeys(right.iv, "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff")

        runBlocking {
            assertFalse(ReadiumBridge(context).preparePublication(guid, file, null))
            assertFalse(ReadiumBridge(context).preparePublication(guid, file, wrong))
            val bridge = ReadiumBridge(context)
            assertTrue(bridge.preparePublication(guid, file, right))
            val publication = bridge.readiumRequirements(guid)!!.publication
            assertEquals("The Lighthouse Log", publication.metadata.title)
            assertEquals(listOf("First Light", "The Long Night"), publication.tableOfContents.map { it.title })
        }
    }
}
