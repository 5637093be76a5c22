package fi.selbenix.booklibraryui.epub3

import fi.selbenix.editions.reader.loading.CryptorDataProcessor
import fi.selbenix.editions.reader.loading.DataProcessor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.resource.Resource

/**
 * Decrypts Richie DRM content when it is accessed via a resource
 */
class RichieDrmResource(
        private val zipResource: Resource,
        private val iv: String,
        private val key: String,
) : Resource {

    /**
     * length() and whole reads each run this one processor over the entry from the start;
     * processFinal resets it. Ranged reads use a decryptor of their own.
     */
    private val processor: DataProcessor = CryptorDataProcessor.newAESNoPaddingDecryptor(iv, key)
    /**
     * After each process call, index 0 holds the offset in the returned array where the output to
     * keep begins and index 1 its length; the array may be longer.
     */
    private val processedBuffer = IntArray(2)
    private var _decryptedLength : Long? = null
    private var decryptedResource : ByteArrayInputStream? = null

    override val sourceUrl : AbsoluteUrl? = zipResource.sourceUrl

    /**
     * Returns a safe next range of bytes that can be read
     * (truncated if fewer than `bufSize` bytes remain).
     *
     * The length is calculated by doing truncation, which ensures you get
     * at most `bufSize` bytes each time.
     *
     * @param bufSize Size of buffer you want to read
     * @param totalLength Total amount of bytes in the resource
     * @param bytesRead Bytes already read from the resource
     */
    private fun lengthRange(bufSize : Long, totalLength : Long, bytesRead : Long) : LongRange {
        // Example: bufSize 4096, totalLength 10000, bytesRead 8192 gives 8192..9999, not
        // 8192..12287.
        return if (bytesRead + bufSize > totalLength) {
            bytesRead..(totalLength - 1L)
        } else {
            bytesRead..(bytesRead + bufSize - 1L)
        }
    }

    override fun close() {
        // Dropping the cache means the next read decrypts again.
        decryptedResource?.close()
        decryptedResource = null
        zipResource.close()
    }

    override suspend fun length(): Try<Long, ReadError> {

        // length() decrypts the whole entry to learn the padding, so the result is kept and later
        // calls are free.
        _decryptedLength?.let { l ->
            return Try.success(l)
        }

        val zipLength = zipResource.length().getOrElse { error ->
            return Try.failure(error)
        }

        // Resources under 512 KB will be memory cached, everything else will be decrypted every time
        val cache = if (zipLength < (1L shl 19)) {
            ByteArrayOutputStream()
        } else {
            null
        }

        val bufSize = 1L shl 12  // 4096
        var zipResourceRange = lengthRange(bufSize, zipLength, 0L)
        val resultBuffer = IntArray(2)
        var totalBytes = 0L
        while (true) {
            val encryptedBytes = zipResource.read(zipResourceRange).getOrElse { error ->
                return Try.failure(error)
            }
            val result = processor.process(encryptedBytes, 0, (zipResourceRange.last - zipResourceRange.first + 1L).toInt(), resultBuffer)
                    ?: return Try.failure(ReadError.Decoding("Could not decrypt"))
            val resultLastBlock = result.copyOfRange(resultBuffer[0], resultBuffer[0] + resultBuffer[1])
            totalBytes += resultLastBlock.size
            // The next range starts at the count of bytes the processor has emitted so far.
            zipResourceRange = lengthRange(bufSize, zipLength, totalBytes)

            cache?.write(resultLastBlock, 0, resultLastBlock.size)

            // Reached end of the read, process one more time
            if (zipResourceRange.last <= 0 || zipResourceRange.first >= zipResourceRange.last) {
                val lastBytesOriginal = resultLastBlock
                var lastBytes = processor.processFinal()
                // If the final step emits nothing, the padding count is taken from the last
                // processed chunk.
                if (lastBytes == null || lastBytes.isEmpty()) {
                    lastBytes = lastBytesOriginal
                } else {
                    cache?.write(lastBytes, 0, lastBytes.size)
                }

                // The last decrypted byte tells the amount of padding
                val amountOfPadding = lastBytes[lastBytes.size - 1]
                // A wrong key leaves no valid padding count (1..16): that entry cannot be read.
                if (amountOfPadding !in 1..16) {
                    return Try.failure(ReadError.Decoding("Could not decrypt"))
                }
                // Example: an 8192-byte entry whose last decrypted byte is 5 gives 8187.
                val unpaddedTotalLength = zipLength - amountOfPadding

                // Limiting the stream to the unpadded length keeps padding bytes out of cached
                // reads.
                decryptedResource = cache?.let { c ->
                    ByteArrayInputStream(c.toByteArray(), 0, unpaddedTotalLength.toInt())
                }
                _decryptedLength = unpaddedTotalLength
                break
            }
        }
        return Try.success(_decryptedLength ?: 0L)
    }

    override suspend fun properties() : Try<Resource.Properties, ReadError> =
            zipResource.properties()

    override suspend fun read(range: LongRange?): Try<ByteArray, ReadError> {
        if (range == null) {

            // Rewinds the cached stream so the whole entry is returned.
            decryptedResource?.let { resource ->
                resource.reset()
                return Try.success(resource.readBytes())
            }

            // Read everything
            val encrypted = zipResource.read(null).getOrElse { errorException ->
                return Try.failure(errorException)
            }
            val decrypted = try {
                processor.processOnlyChunk(encrypted)
            } catch (e: Exception) {
                return Try.failure(ReadError.Decoding(e))
            } ?: return Try.Failure(ReadError.Decoding(Exception("Could not decrypt")))
            // The last byte is the padding count, e.g. 16 drops 16 bytes.
            val lastByte = decrypted[decrypted.size - 1]
            // A wrong key leaves no valid padding count (1..16).
            if (lastByte !in 1..16 || lastByte > decrypted.size) {
                return Try.failure(ReadError.Decoding("Could not decrypt"))
            }

            return Try.success(decrypted.copyOf(decrypted.size - lastByte))
        }

        // LongRange is inclusive, so 0..4095 is 4096 bytes.
        val readLength = (range.last - range.first).toInt() + 1
        // The cached path rewinds the stream and reads from range.first.
        decryptedResource?.let { resource ->
            val out = ByteArray(readLength) { 0 }
            resource.reset()
            resource.skip(range.first)
            val count = resource.read(out, 0, readLength)
            return Try.success(out.copyOf(maxOf(count, 0)))
        }

        // Read a specific range of bytes. CBC decrypts a block from the encrypted block before it,
        // so a fresh decryptor starts one block early and that block's output is dropped. Ranges
        // end at the decrypted length, before the padding.
        val decryptedSize = length().getOrElse { error ->
            return Try.failure(error)
        }
        try {
            val lastByte = minOf(range.last, decryptedSize - 1L)
            val firstByte = maxOf(range.first - range.first % 16L - 16L, 0L)
            val readRange = firstByte..(lastByte - lastByte % 16L + 15L)
            val encryptedBytes = zipResource.read(readRange).getOrElse { error ->
                return Try.failure(error)
            }
            val result = CryptorDataProcessor.newAESNoPaddingDecryptor(iv, key).process(encryptedBytes, 0, encryptedBytes.size, processedBuffer)
                    ?: return Try.failure(ReadError.Decoding("Could not decrypt"))
            val resultStart = processedBuffer[0] + (range.first - firstByte).toInt()
            val partialData = result.copyOfRange(resultStart, resultStart + (lastByte - range.first).toInt() + 1)

            return Try.success(partialData)
        } catch (e: Exception) {
            return Try.failure(ReadError.Decoding(e))
        }
    }
}
