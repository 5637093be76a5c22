// Stand-in for the Readium toolkit (not served by any registry): the result type of the calls the epub3 code makes.
package org.readium.r2.shared.util

/** The outcome of an operation: a [Success] value or a [Failure] error. */
sealed class Try<out S, out F> {
    class Success<out S, out F>(val value: S) : Try<S, F>()
    class Failure<out S, out F>(val value: F) : Try<S, F>()

    /** The success value, or what [onFailure] gives for the error. */
    inline fun getOrElse(onFailure: (F) -> @UnsafeVariance S): S =
        when (this) {
            is Success -> value
            is Failure -> onFailure(value)
        }

    companion object {
        fun <S> success(value: S): Try<S, Nothing> = Success(value)
        fun <F> failure(value: F): Try<Nothing, F> = Failure(value)
    }
}

/** A file extension such as "epub". */
class FileExtension(val value: String) {
    override fun equals(other: Any?): Boolean = other is FileExtension && other.value.equals(value, ignoreCase = true)
    override fun hashCode(): Int = value.lowercase().hashCode()
    override fun toString(): String = value
}
