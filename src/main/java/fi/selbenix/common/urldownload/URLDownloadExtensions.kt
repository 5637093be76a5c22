@file:JvmName("URLDownloadExtensionsKt")

package fi.selbenix.common.urldownload

fun URLDownload.setContentType(contentType: ContentType) {
    this.contentType = contentType.headerValue
}

fun URLDownload.setAccept(contentType: ContentType) {
    setRequestHeader("Accept", contentType.headerValue)
}

/** Asks for the body only when it differs from the version with this ETag; null sends no check. */
fun URLDownload.setIfNoneMatch(etag: String?) {
    setRequestHeader("If-None-Match", etag)
}
