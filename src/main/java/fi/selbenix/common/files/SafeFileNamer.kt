package fi.selbenix.common.files

import fi.selbenix.common.Helpers

object SafeFileNamer {
    private const val MAX_READABLE_LENGTH = 40

    /**
     * A file name made from a URL: its last path segment with anything but letters, digits, '.',
     * '-' and '_' replaced, then a hash of the whole URL, so different URLs never share a name.
     * Null for a null URL.
     */
    @JvmStatic
    fun uniqueFileSystemSafePathComponentFromUrl(url: String?): String? {
        url ?: return null
        val lastSegment = url.substringBefore('?').trimEnd('/').substringAfterLast('/')
        val readable = lastSegment.replace(Regex("[^A-Za-z0-9._-]"), "_").take(MAX_READABLE_LENGTH)
        val hash = Helpers.sha256Hash(url).take(16)
        return if (readable.isEmpty()) hash else "$readable-$hash"
    }
}
