/*
 * Text is encrypted with the DRM's extracted-file encryptor for one book URL and read back through
 * the matching decryptor for a URL. Between steps the test changes the ANDROID_ID secure setting
 * to act as another device. decrypt turns any exception into null, so both a thrown failure and
 * wrong output fail the contentEquals checks.
 */
package fi.selbenix.booklibraryui.books

import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

/** The old format's extracted files are re-encrypted under a key bound to this device and the book's URL. */
@RunWith(RobolectricTestRunner::class)
class LegacyBookDrmTest {
    private val context = RuntimeEnvironment.getApplication()
    private val book = URL("http://127.0.0.1/books/lighthouse")
    private val text = "The lamp was lit at dusk.".toByteArray()

    private fun decrypt(drm: DRM, url: URL, data: ByteArray): ByteArray? = try {
        drm.extractedFileDecryptorProvider().provider(url).dataProcessor().processOnlyChunk(data)
    } catch (e: Exception) {
        null
    }

    @Test
    fun extractedFilesOpenOnlyOnThisDeviceUnderTheirBooksUrl() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-one")
        val drm = DRM(context)
        val stored = drm.extractedFileEncryptorProvider().provider(book).dataProcessor().processOnlyChunk(text)!!
        // Read as ISO-8859-1, the stored bytes must not contain the plaintext word "lamp".
        assertFalse(stored.toString(Charsets.ISO_8859_1).contains("lamp"))
        assertArrayEquals(text, decrypt(drm, book, stored))
        // Decrypting under a different book URL must not give back the text.
        assertFalse(text.contentEquals(decrypt(drm, URL("http://127.0.0.1/books/other"), stored)))
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-two")
        // A DRM created after ANDROID_ID has changed must not recover the text stored under
        // "device-one".
        assertFalse(text.contentEquals(decrypt(DRM(context), book, stored)))
    }

    @Test
    fun anEmptyExtractedFileIsStoredAndReadsBackEmpty() {
        val drm = DRM(context)
        // An empty archive entry reaches processFinal with no process call before it.
        val stored = drm.extractedFileEncryptorProvider().provider(book).dataProcessor().processFinal()!!
        // Stored bytes from a processFinal call with no process call before it decrypt to zero
        // bytes.
        assertArrayEquals(ByteArray(0), decrypt(drm, book, stored))
    }
}
