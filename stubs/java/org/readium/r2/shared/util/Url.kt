// Stand-in for the Readium toolkit (not served by any registry): URLs of a publication's resources.
package org.readium.r2.shared.util

import java.net.URI

/**
 * A URL, absolute (with a scheme) or relative (a path inside a publication). Two URLs are equal
 * when their texts are; [isEquivalent] also ignores the fragment and "./" prefixes.
 */
sealed class Url(protected val uri: URI) {
    val fragment: String? get() = uri.rawFragment
    val path: String? get() = uri.path

    fun removeFragment(): Url = if (uri.rawFragment == null) this else create(URI(uri.toString().substringBefore('#'))) ?: this

    /** Resolves [url] against this one, as a link in this document would be. */
    fun resolve(url: Url): Url = if (url is AbsoluteUrl) url else create(uri.resolve(url.uri)) ?: url

    fun isEquivalent(other: Url?): Boolean =
        other != null && normalized(removeFragment().toString()) == normalized(other.removeFragment().toString())

    override fun toString(): String = uri.toString()
    override fun equals(other: Any?): Boolean = other is Url && other.toString() == toString()
    override fun hashCode(): Int = toString().hashCode()

    companion object {
        /** Parses [string]; null when it is no URL. */
        operator fun invoke(string: String): Url? =
            try {
                create(URI(string))
            } catch (e: Exception) {
                try {
                    create(URI(null, string.substringBefore('#'), string.substringAfter('#', "").ifEmpty { null }))
                } catch (e2: Exception) {
                    null
                }
            }

        internal fun create(uri: URI): Url? = if (uri.isAbsolute) AbsoluteUrl(uri) else RelativeUrl(uri)

        private fun normalized(text: String): String = text.removePrefix("./").removePrefix("/")
    }
}

class AbsoluteUrl internal constructor(uri: URI) : Url(uri) {
    val scheme: String get() = uri.scheme
}

class RelativeUrl internal constructor(uri: URI) : Url(uri) {
    companion object {
        operator fun invoke(path: String): RelativeUrl? = Url(path) as? RelativeUrl
    }
}
