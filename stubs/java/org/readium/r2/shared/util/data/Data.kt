// Stand-in for the Readium toolkit (not served by any registry): readable data and containers of entries.
package org.readium.r2.shared.util.data

import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url

/** Bytes that can be read whole or by an inclusive range. */
interface Readable : AutoCloseable {
    suspend fun length(): Try<Long, ReadError>
    suspend fun read(range: LongRange? = null): Try<ByteArray, ReadError>
}

/** Entries addressed by URL, such as the files of a ZIP archive. */
interface Container<out E : Readable> : AutoCloseable {
    val entries: Set<Url>
    operator fun get(url: Url): E?
    operator fun contains(url: Url): Boolean = entries.any { it.isEquivalent(url) }
}

/** Why data could not be read. */
sealed class ReadError(val message: String, val cause: Any? = null) {
    class Decoding(message: String, cause: Any? = null) : ReadError(message, cause) {
        constructor(cause: Throwable) : this(cause.message ?: cause.toString(), cause)
    }
    class UnsupportedOperation(message: String) : ReadError(message)
    class Access(message: String, cause: Any? = null) : ReadError(message, cause)

    override fun toString(): String = "${javaClass.simpleName}: $message"
}
