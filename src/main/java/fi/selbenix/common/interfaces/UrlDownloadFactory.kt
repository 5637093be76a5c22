/*
 * Makes URLDownload objects that fetch a URL into memory or into a given file.
 */
package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

interface UrlDownloadFactory {
    fun downloadToMemory(url: URL): URLDownload

    fun downloadToFile(url: URL, file: File): URLDownload
}
