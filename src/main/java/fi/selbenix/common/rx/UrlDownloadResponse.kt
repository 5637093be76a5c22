/*
 * Wraps the outcome of a finished URLDownload, either bytes in memory with optional headers or a
 * file on disk, both with the HTTP status code.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload

sealed class UrlDownloadResponse {
    abstract val statusCode: Int

    class Memory(
        val bytes: ByteArray,
        override val statusCode: Int,
        val responseHeaders: Map<String, String>? = null,
    ) : UrlDownloadResponse() {
        /** A response header by name, case-insensitively; null when absent. */
        fun responseHeader(name: String): String? =
            responseHeaders?.entries?.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

        companion object {
            /**
             * A download with no bytes yields an empty array rather than null.
             */
            fun make(download: URLDownload): Memory =
                Memory(download.downloadedBytes ?: ByteArray(0), download.httpStatusCode, download.responseHeaders)
        }
    }

    class File(val file: java.io.File, override val statusCode: Int) : UrlDownloadResponse() {
        companion object {
            /**
             * Throws IllegalArgumentException when the download has no destination file.
             */
            fun make(download: URLDownload): File =
                File(requireNotNull(download.destinationFile), download.httpStatusCode)
        }
    }
}
