package fi.selbenix.common.rx

import java.net.URL

/** A download that failed; the cause is the download's own exception. */
class DownloadError(val url: URL, val exception: Exception) :
    Exception("Download failed: $url", exception)
