/*
 * Derives UI values for a BookLibraryEntry from its per-format states: whether text is on disk,
 * audio and text download percentages, and the overall text state. Disk and progress follow
 * metadata.textType, while textState walks Metadata.textPriority and takes the first format the
 * metadata has.
 */
package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.metadata.Metadata

val BookLibraryEntry.audioDownloadProgress: Int?
    get() = audiobookLoadingState?.let { it.totalBytesDownloaded.progress(it.totalExpectedByteLength) }

fun isTextOnDisk(entry: BookLibraryEntry?, metadata: Metadata): Boolean {
    return when (metadata.textType) {
        BookType.Text.Edition -> BookLibraryEntry.isOnDisk(entry?.editionState)
        BookType.Text.Epub -> BookLibraryEntry.isOnDisk(entry?.epubState)
        BookType.Text.Epub3 -> BookLibraryEntry.isOnDisk(entry?.epub3State)
        BookType.Text.Other,
        null -> false
    }
}

/**
 * Computes the percentage in Long before narrowing, so 50 of 200 bytes gives 50*100/200 = 25. Zero
 * or negative values on either side give null, which avoids dividing by zero.
 */
private fun Long.progress(expectedBytes: Long): Int? {
    val actual = this
    return if (actual > 0 && expectedBytes > 0) return (actual * 100 / expectedBytes).toInt() else null
}

fun BookLibraryEntry.textDownloadProgress(metadata: Metadata): Int? {
    return when (metadata.textType) {
        BookType.Text.Edition -> editionLoadingState?.progress?.times(100)?.toInt()
        BookType.Text.Epub -> epubLoadingState?.run { this.bytesDownloaded.progress(expectedByteLength) }
        BookType.Text.Epub3 -> epub3LoadingState?.run { this.totalBytesDownloaded.progress(totalExpectedByteLength) }
        BookType.Text.Other,
        null -> null
    }
}

fun BookLibraryEntry.textState(metadata: Metadata): BookLibraryEntry.State {
    // When metadata has several formats, textPriority order decides which one wins. NOT_CREATED is
    // returned only when none match.
    for (textType in Metadata.textPriority) {
        when (textType) {
            is BookType.Text.Edition -> {
                if (metadata.hasEdition) {
                    return editionState
                }
            }
            is BookType.Text.Epub -> {
                if (metadata.hasEpub) {
                    return epubState
                }
            }
            is BookType.Text.Epub3 -> {
                if (metadata.hasEpub3) {
                    return epub3State
                }
            }
            else -> {}
        }
    }
    return BookLibraryEntry.State.NOT_CREATED
}
