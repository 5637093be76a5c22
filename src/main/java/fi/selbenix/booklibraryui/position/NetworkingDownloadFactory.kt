/*
 * Builds HTTP requests for the position service as in-memory downloads, each addressed by
 * appending one path segment to baseURL. Uploading a position and registering a device POST a JSON
 * body. Registering a user POSTs with no body. Fetching positions is a GET keyed by user and etag.
 * Every request declares JSON as both content type and accepted type.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setAccept
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.common.urldownload.setIfNoneMatch

import java.net.URL

internal class NetworkingDownloadFactory(
    var baseURL: URL,
    private val downloadFactory: UrlDownloadFactory
) {

    fun uploadPosition(message: String): URLDownload {
        // The Android Uri builder escapes the appended segment, and the result is turned back into
        // a java.net.URL for the download factory.
        val url = baseURL.toAndroidUri()
            .buildUpon()
            .appendPath("position")
            .build()
            .let { URL(it.toString()) }
            .let { downloadFactory.downloadToMemory(it) }

        url.setRequestMethod(URLDownload.RequestMethod.POST)
        url.setContentType(ContentType.JSON)
        url.setAccept(ContentType.JSON)
        // Kotlin's toByteArray encodes the message as UTF-8.
        url.setBytesToUpload(message.toByteArray())
        return url
    }

    fun registerDevice(message: String): URLDownload {
        val url = baseURL.toAndroidUri()
            .buildUpon()
            .appendPath("deviceRegistration")
            .build()
            .let { URL(it.toString()) }
            .let { downloadFactory.downloadToMemory(it) }

        url.setRequestMethod(URLDownload.RequestMethod.POST)
        url.setContentType(ContentType.JSON)
        url.setAccept(ContentType.JSON)
        url.setBytesToUpload(message.toByteArray())
        return url
    }

    fun registerUser(): URLDownload {
        val url = baseURL.toAndroidUri()
            .buildUpon()
            .appendPath("userRegistration")
            .build()
            .let { URL(it.toString()) }
            .let { downloadFactory.downloadToMemory(it) }

        url.setRequestMethod(URLDownload.RequestMethod.POST)
        url.setContentType(ContentType.JSON)
        url.setAccept(ContentType.JSON)
        return url
    }

    fun remotePositions(userKey: String, etag: String?): URLDownload {
        val url = baseURL.toAndroidUri()
            .buildUpon()
            .appendPath("positions")
            .appendQueryParameter("user_key", userKey)
            .build()
            .let { URL(it.toString()) }
            .let { downloadFactory.downloadToMemory(it) }

        url.setRequestMethod(URLDownload.RequestMethod.GET)
        url.setContentType(ContentType.JSON)
        url.setAccept(ContentType.JSON)
        // Passes the caller's etag, which may be null, as the If-None-Match header, so the server
        // can answer that the positions are unchanged.
        url.setIfNoneMatch(etag)
        return url
    }
}
