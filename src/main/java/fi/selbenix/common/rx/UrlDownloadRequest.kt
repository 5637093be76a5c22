package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

/** What to download: read by UrlSingleFactory and UrlAsyncFactory. */
data class UrlDownloadRequest(
    val url: URL,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val headers: Map<String, String>? = null,
    val contentType: ContentType? = null,
    val bytesToUpload: ByteArray? = null,
    val destinationFile: File? = null,
    val timeoutInMilliseconds: Long? = null,
    val prioritized: Boolean = false,
)
