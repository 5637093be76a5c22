package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import fi.selbenix.common.utils.getCaseInsensitive
import org.chromium.net.CronetException
import org.chromium.net.UrlResponseInfo

/**
 * Makes the follow-up requests of a download: a new request for a redirect that sets cookies
 * (Cronet keeps no cookies of its own), and retries after a failure while the download has
 * retries left.
 */
internal class CronetRetryHandler(
    private val download: URLDownload,
    private val requestFactory: CronetRequestFactory,
) {
    /**
     * Null when the redirect sets no cookie the download doesn't already send; else an action
     * that starts the request to the new location with the cookies added.
     */
    fun cookieRedirectRequest(responseInfo: UrlResponseInfo?, newLocationUrl: String?): (() -> Unit)? {
        if (responseInfo == null || newLocationUrl == null) return null
        val setCookies = responseInfo.allHeaders.getCaseInsensitive("Set-Cookie") ?: return null
        val sent = cookies(download.getRequestHeader("Cookie"))
        val received = setCookies.mapNotNull { it.substringBefore(';').trim().takeIf { pair -> '=' in pair } }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        if (received.all { (name, value) -> sent[name] == value }) return null

        val merged = sent + received
        download.setRequestHeader("Cookie", merged.entries.joinToString("; ") { "${it.key}=${it.value}" })
        val redirectUrl = java.net.URL(java.net.URL(responseInfo.url), newLocationUrl).toString()
        return { requestFactory.request(download, this, redirectedUrl = redirectUrl).start() }
    }

    /**
     * After a 416 the download is marked to check its file: the retry asks for the last byte on
     * disk, and a one-byte answer shows that the whole file is there.
     */
    fun isFullFileOnDisk(contentLength: Long): Boolean {
        if (!download.checkForFullFileInNextRetry || download.httpStatusCode != 206) return false
        val file = download.destinationFile ?: return false
        return file.exists() && file.length() == download.rangeBeginValue + contentLength
    }

    /** An action that starts the next attempt, or null when the failure is final. */
    fun retryRequest(exception: CronetException?): (() -> Unit)? {
        if (!download.takeRetry()) return null
        Log.debug { "Retrying ${download.URL} after: $exception" }
        val higherAcceptRanges = download.checkForFullFileInNextRetry
        return { requestFactory.request(download, this, isHigherAcceptRanges = higherAcceptRanges).start() }
    }

    private fun cookies(header: String?): Map<String, String> =
        header?.split(';')?.mapNotNull { it.trim().takeIf { pair -> '=' in pair } }
            ?.associate { it.substringBefore('=') to it.substringAfter('=') }
            ?: emptyMap()
}
