/*
 * Checks that encrypted EPUB3 books open through ReadiumBridge only with matching Epub3DrmKeys. It
 * also checks that RichieDrmResource decrypts AES/CBC entries correctly, both whole and by byte
 * range. The first test downloads the book from the test server into the cache dir. It then
 * expects preparePublication to fail with no keys and with a wrong key, and to succeed with the
 * right pair. The other tests encrypt known byte patterns locally with the same iv and key, and
 * compare decrypted reads against slices of the plain data.
 */
package fi.selbenix.booklibraryui.booksui

import android.app.Application
import org.robolectric.RuntimeEnvironment
import fi.selbenix.booklibraryui.epub3.Epub3DrmKeys
import fi.selbenix.booklibraryui.epub3.ReadiumBridge
import fi.selbenix.booklibraryui.epub3.RichieDrmResource
import fi.selbenix.common.Guid
import fi.selbenix.editions.reader.util.StringUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.resource.BytesResource
import org.robolectric.RobolectricTestRunner
import standin.StandInServer
import java.io.File
import java.net.URL
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** An EPUB3 file is encrypted entry by entry: it opens only with the keys its download info hands out. */
@RunWith(RobolectricTestRunner::class)
class Epub3DrmTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun encryptedEpub3OpensOnlyWithItsKeys() {
        val server = StandInServer.start()
        val guid = Guid.newGuid("7c1d2e3f-0000-4000-8000-000000000001")!!
        val file = File(context.cacheDir, "book.epub")
        // The server is stopped in finally right after the copy, so the rest of the test works on
        // the local file alone.
        try {
            URL("${server.base()}/books-ui/epub3/$guid.epub").openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        } finally {
            server.stop()
        }
        val right = Epub3DrmKeys("0f1e2d3c4b5a69788796a5b4c3d2e1f0", "3b9b8a5f9fd08b6ff61e14b7f87efa8fd55319e15d284e68ba56c02c8be6153d")
        // The wrong pair keeps the right IV and changes only the key, so its failure can come only
        // from the key.
        val wrong = Epub3DrmKeys(right.iv, "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff")

        runBlocking {
            // Each failed attempt uses a throwaway bridge. The successful one is kept because
            // readiumRequirements is then read from that same instance.
            assertFalse(ReadiumBridge(context).preparePublication(guid, file, null))
            assertFalse(ReadiumBridge(context).preparePublication(guid, file, wrong))
            val bridge = ReadiumBridge(context)
            assertTrue(bridge.preparePublication(guid, file, right))
            val publication = bridge.readiumRequirements(guid)!!.publication
            assertEquals("The Lighthouse Log", publication.metadata.title)
            assertEquals(listOf("First Light", "The Long Night"), publication.tableOfContents.map { it.title })
        }
    }

    @Test
    fun encryptedEntryReadsWholeAndByRange() {
        val iv = "0f1e2d3c4b5a69788796a5b4c3d2e1f0"
        val key = "3b9b8a5f9fd08b6ff61e14b7f87efa8fd55319e15d284e68ba56c02c8be6153d"
        // PKCS5 padding rounds the ciphertext up to whole 16-byte blocks: 5000 plain bytes give
        // 5008 and 600_005 give 600_016. length() must still report the plain size.
        fun encrypted(plain: ByteArray) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(StringUtils.hexStringToByteArray(key), "AES"), IvParameterSpec(StringUtils.hexStringToByteArray(iv)))
        }.doFinal(plain)
        // A failed Try becomes an AssertionError carrying the error text, so a failing read shows
        // its cause.
        fun <S> Try<S, *>.value(): S = getOrElse { throw AssertionError(it.toString()) }
        // The moduli 251 and 253 do not divide 16, so the byte pattern does not repeat on block
        // boundaries and a slice read from a wrong block offset would not match.
        val small = ByteArray(5000) { (it % 251).toByte() }
        // This is above 512 KB and not a multiple of 16, so the last block holds padding.
        val large = ByteArray(600_005) { (it % 253).toByte() }

        runBlocking {
            // Under 512 KB the entry is kept decrypted: ranges in any order, and the whole entry again.
            val cached = RichieDrmResource(BytesResource(encrypted(small)), iv, key)
            assertEquals(5000L, cached.length().value())
            // The range is inclusive: 4000L..4009L reads 10 bytes, matching copyOfRange(4000,
            // 4010).
            assertArrayEquals(small.copyOfRange(4000, 4010), cached.read(4000L..4009L).value())
            // A null range asks for the whole entry.
            assertArrayEquals(small, cached.read(null).value())
            assertArrayEquals(small.copyOfRange(10, 20), cached.read(10L..19L).value())
            // Larger entries are decrypted range by range, in order; the last range drops the padding.
            val uncached = RichieDrmResource(BytesResource(encrypted(large)), iv, key)
            assertEquals(600_005L, uncached.length().value())
            // The inclusive ranges hold 300_000 and 300_005 bytes, together all 600_005. The
            // second range ends on the last byte, so it includes the padded final block.
            assertArrayEquals(large, uncached.read(0L..299_999L).value() + uncached.read(300_000L..600_004L).value())
        }
    }

    @Test
    fun uncachedEntryReadsRangesInAnyOrderWithoutLength() {
        val iv = "0f1e2d3c4b5a69788796a5b4c3d2e1f0"
        val key = "3b9b8a5f9fd08b6ff61e14b7f87efa8fd55319e15d284e68ba56c02c8be6153d"
        val plain = ByteArray(600_005) { (it % 253).toByte() }
        val encrypted = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(StringUtils.hexStringToByteArray(key), "AES"), IvParameterSpec(StringUtils.hexStringToByteArray(iv)))
        }.doFinal(plain)

        runBlocking {
            val resource = RichieDrmResource(BytesResource(encrypted), iv, key)
            // On failure, getOrElse gives an empty array, which then fails against the 100
            // expected bytes of 500_003..500_102.
            assertArrayEquals(plain.copyOfRange(500_003, 500_103), resource.read(500_003L..500_102L).getOrElse { ByteArray(0) })
            // Reading backwards to 7..39 (33 bytes) checks that the earlier far read left nothing
            // that blocks an earlier offset.
            assertArrayEquals(plain.copyOfRange(7, 40), resource.read(7L..39L).getOrElse { ByteArray(0) })
        }
    }
}
