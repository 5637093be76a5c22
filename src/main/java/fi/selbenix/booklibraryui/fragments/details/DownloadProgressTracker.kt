/*
 * Combines the download progress of a book's audiobook, epub, edition and epub3 formats into one
 * percentage and animates the header's secondary progress bar toward it. Each call reads the
 * current loading states from the library entries. The instance remembers the last expected size
 * of each format, so a format whose loading state is gone still adds its full size and the total
 * does not drop. The same tracker must be reused across calls for that memory to work.
 */
package fi.selbenix.booklibraryui.fragments.details

import android.animation.ObjectAnimator
import fi.selbenix.booklibraryui.BooksEdition
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.audioLibraryEntry
import fi.selbenix.booklibraryui.library.editionLibraryEntry
import fi.selbenix.booklibraryui.library.epub3LibraryEntry
import fi.selbenix.booklibraryui.library.epubLibraryEntry
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

internal class DownloadProgressTracker {
    /**
     * Last expected byte length seen for each format, or null before any loading state is seen and
     * after a reset; the edition keeps its whole loading state instead.
     */
    private var totalAudiobookByteLength: Long? = null
    private var totalEpubByteLength: Long? = null
    private var totalEditionProgress: BooksEdition.LoadingState? = null
    private var totalEpub3ByteLength: Long? = null

    fun updateDownloadProgress(binding: BooklibraryuiDetailCoverHeaderBinding, metadata: Metadata, libraryEntries: Map<Guid, BookLibraryEntry>) {
        val audiobookLoadingState = metadata.audioLibraryEntry(libraryEntries)?.audiobookLoadingState
        val epubLoadingState = metadata.epubLibraryEntry(libraryEntries)?.epubLoadingState
        val editionLoadingState = metadata.editionLibraryEntry(libraryEntries)?.editionLoadingState
        val epub3LoadingState = metadata.epub3LibraryEntry(libraryEntries)?.epub3LoadingState

        // With no loading state at all, every branch below adds zero, so the bar animates to 0.
        if (audiobookLoadingState == null && epubLoadingState == null && editionLoadingState == null && epub3LoadingState == null) {
            // Reset state
            totalAudiobookByteLength = null
            totalEpubByteLength = null
            totalEditionProgress = null
            totalEpub3ByteLength = null
        }

        var downloaded = 0L
        var expectedSize = 0L

        if (audiobookLoadingState != null) {
            downloaded += audiobookLoadingState.totalBytesDownloaded
            expectedSize += audiobookLoadingState.totalExpectedByteLength
            totalAudiobookByteLength = audiobookLoadingState.totalExpectedByteLength
        } else {
            // A format without a loading state has finished, so its remembered expected size counts
            // as both downloaded and expected.
            downloaded += totalAudiobookByteLength ?: 0
            expectedSize += totalAudiobookByteLength ?: 0
        }
        if (epubLoadingState != null) {
            downloaded += epubLoadingState.bytesDownloaded
            expectedSize += epubLoadingState.expectedByteLength
            totalEpubByteLength = epubLoadingState.expectedByteLength
        } else {
            downloaded += totalEpubByteLength ?: 0
            expectedSize += totalEpubByteLength ?: 0
        }
        if (editionLoadingState != null) {
            // An edition state with no known total yet adds nothing, but it is still remembered;
            // if it then disappears, it contributes zero to both sums.
            if (editionLoadingState.expectedTotalBytes > 0) {
                downloaded += editionLoadingState.downloadedBytes
                expectedSize += editionLoadingState.expectedTotalBytes
            }
            totalEditionProgress = editionLoadingState
        } else {
            downloaded += totalEditionProgress?.expectedTotalBytes ?: 0
            expectedSize += totalEditionProgress?.expectedTotalBytes ?: 0
        }
        if (epub3LoadingState != null) {
            downloaded += epub3LoadingState.totalBytesDownloaded
            expectedSize += epub3LoadingState.totalExpectedByteLength
            totalEpub3ByteLength = epub3LoadingState.totalExpectedByteLength
        } else {
            downloaded += totalEpub3ByteLength ?: 0
            expectedSize += totalEpub3ByteLength ?: 0
        }
        // Example: a finished audiobook remembered at 300 bytes plus an epub at 50 of 200 gives
        // 350 of 500, or 70; 349 of 500 truncates to 69. An expected size of zero divides by 1
        // instead of zero.
        val progress = (downloaded.toDouble() / (if (expectedSize == 0L) 1L else expectedSize) * 100).toInt()
        val progressBar = binding.booklibraryuiDetailSecondaryProgress
        // Animates only on a change, and auto-cancel lets a newer animation on the bar's progress
        // property replace one still running, rather than both driving it.
        if (progressBar.progress != progress) {
            val progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress).apply {
                setAutoCancel(true)
                duration = 500
            }
            progressAnimator.start()
        }
    }
}
