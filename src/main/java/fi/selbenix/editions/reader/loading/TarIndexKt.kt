@file:JvmName("TarIndexKt")

package fi.selbenix.editions.reader.loading

import fi.selbenix.common.Log
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

/**
 * Returns null if any exception occurs while walking the entries. With duplicate names the later
 * entry wins but keeps the first one's map position.
 */
internal fun scan(file: File, key: ByteArray?, iv: ByteArray?): Map<String, TarIndex.Entry>? {
    val fileStream = FileInputStream(file)
    val cipherStream = stream(fileStream, key, iv)
    val tarStream = TarArchiveInputStream(cipherStream)
    val entries = LinkedHashMap<String, TarIndex.Entry>()
    var iv = iv
    var offset = 0L
    try {
        // Read inside the try, so an archive whose first header does not read also gives null.
        var tarEntry = tarStream.nextTarEntry
        while (tarEntry != null) {
            if (!tarEntry.isDirectory) {
                entries[tarEntry.name] = TarIndex.Entry(
                    tarEntry.name,
                    offset,
                    tarEntry.size,
                    iv
                )
            }

            // Each entry is a header block followed by its data padded to whole blocks
            var entryPosition = TAR_HEADER_SIZE.toLong() + tarEntry.size
            // Rounds up to the next 512 bytes. For example, size 1000 gives 512+1000=1512, then
            // adds 24 to reach 1536. Size 0 gives 512 with no padding.
            entryPosition += (TAR_HEADER_SIZE - (entryPosition % TAR_HEADER_SIZE)) % TAR_HEADER_SIZE

            // In CBC mode the last ciphertext block before the next entry serves as
            // that entry's iv, so it is read directly from the file.
            iv = if (iv != null) {
                // IV_SIZE is the AES block size, and offset + entryPosition is where the next
                // header starts.
                readByteRange(file.absolutePath, offset + entryPosition - IV_SIZE, IV_SIZE)
            } else {
                null
            }

            offset += entryPosition
            tarEntry = tarStream.nextTarEntry
        }
    } catch (e: Exception) {
        Log.error(e)
        return null
    } finally {
        tarStream.close()
        cipherStream.close()
        fileStream.close()
    }

    return entries
}

internal fun stream(
    stream: FileInputStream,
    key: ByteArray?,
    iv: ByteArray?
): InputStream {
    // Decrypts only when both key and iv are given. NoPadding needs whole 16-byte blocks, which
    // tar's 512-byte blocks provide.
    if (key != null && iv != null) {
        val k: Key = SecretKeySpec(key, "AES")
        val ivSpec: IvParameterSpec = IvParameterSpec(iv)
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, k, ivSpec)
        return CipherInputStream(stream, cipher)
    }

    return stream
}

private fun readByteRange(path: String, offset: Long, length: Int): ByteArray {
    return RandomAccessFile(path, "r").use { raf ->
        val bytes = ByteArray(length)
        raf.seek(offset)
        raf.read(bytes, 0, length)
        bytes
    }
}

private const val TAR_HEADER_SIZE = 512;
private const val IV_SIZE = 16;
