// Stand-in for the Readium toolkit (not served by any registry): resources of a publication (files, archive entries).
package org.readium.r2.shared.util.resource

import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.data.Readable
import java.io.File

/** Readable data with a source and properties. */
interface Resource : Readable {
    val sourceUrl: AbsoluteUrl?
    suspend fun properties(): Try<Properties, ReadError> = Try.success(Properties())

    class Properties(val values: Map<String, Any> = emptyMap())
}

/** A resource held in memory. */
class BytesResource(private val bytes: ByteArray, override val sourceUrl: AbsoluteUrl? = null) : Resource {
    override suspend fun length(): Try<Long, ReadError> = Try.success(bytes.size.toLong())

    override suspend fun read(range: LongRange?): Try<ByteArray, ReadError> =
        if (range == null) {
            Try.success(bytes)
        } else {
            val first = range.first.coerceIn(0L, bytes.size.toLong()).toInt()
            val end = (range.last + 1).coerceIn(first.toLong(), bytes.size.toLong()).toInt()
            Try.success(bytes.copyOfRange(first, end))
        }

    override fun close() = Unit
}

/** A resource read from a file. */
class FileResource(val file: File) : Resource {
    override val sourceUrl: AbsoluteUrl? = Url(file.toURI().toString()) as? AbsoluteUrl

    override suspend fun length(): Try<Long, ReadError> =
        if (file.isFile) Try.success(file.length()) else Try.failure(ReadError.Access("No file: $file"))

    override suspend fun read(range: LongRange?): Try<ByteArray, ReadError> =
        try {
            // Reads the whole file on every call and then cuts out the range, where Readium's
            // FileResource reads only the requested bytes.
            BytesResource(file.readBytes()).read(range)
        } catch (e: java.io.IOException) {
            Try.failure(ReadError.Access(e.toString(), e))
        }

    override fun close() = Unit
}
