/*
 * Makes plain URLDownloads: one with no destination file keeps its body in memory, one with a file
 * writes the body there.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.io.File
import java.net.URL

private object DefaultUrlDownloadFactory : UrlDownloadFactory {
    override fun downloadToMemory(url: URL): URLDownload = URLDownload(url, null)

    override fun downloadToFile(url: URL, file: File): URLDownload = URLDownload(url, file)
}

fun defaultUrlDownloadFactory(): UrlDownloadFactory = DefaultUrlDownloadFactory
