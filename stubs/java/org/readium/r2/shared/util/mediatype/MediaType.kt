// Stand-in for the Readium toolkit (not served by any registry): media types.
package org.readium.r2.shared.util.mediatype

/** A media type such as "application/epub+zip"; parameters are ignored when comparing. */
class MediaType(string: String) {
    val string: String = string.trim()
    private val base: String = this.string.substringBefore(';').trim().lowercase()

    fun matches(other: MediaType?): Boolean = other != null && other.base == base

    override fun equals(other: Any?): Boolean = other is MediaType && other.base == base
    override fun hashCode(): Int = base.hashCode()
    override fun toString(): String = string

    companion object {
        val EPUB = MediaType("application/epub+zip")
        val ZIP = MediaType("application/zip")
        val XHTML = MediaType("application/xhtml+xml")
        val HTML = MediaType("text/html")
        val BINARY = MediaType("application/octet-stream")
    }
}
