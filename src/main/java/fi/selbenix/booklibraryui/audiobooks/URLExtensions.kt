/*
 * Builds a file name from a URL: the query is dropped, the last path segment is kept, and "file"
 * is used when that is empty, so …/b.mp3?t=1 gives b.mp3.
 */
package fi.selbenix.booklibraryui.audiobooks

import java.net.URL

fun URL.getFilename(): String {
    var filename = toString()
        .substringBefore("?")
        .substringAfterLast("/")
        .takeIf { it.isNotEmpty() }
        ?: "file"
    val fileExtension = filename.indexOf('.').takeIf { it >= 0 }
        ?.let { filename.substring(it) }

    if (fileExtension != null) {
        filename = filename.substring(0, filename.length - fileExtension.length)
    }

    return filename + (fileExtension ?: "")
}
