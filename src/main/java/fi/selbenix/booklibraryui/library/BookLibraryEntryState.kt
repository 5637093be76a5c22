/*
 * Maps each kind of book content (epub Book, Audiobook, Epub3Library entry and edition) to the
 * shared BookLibraryEntry download State and PresentationState. The object holds no state of its
 * own and reads only its arguments. A missing source yields NOT_CREATED, and an active loading
 * state or downloading flag outranks what is on disk. An entry is PRESENTABLE only when its source
 * reports itself presentable or is fully downloaded.
 */
package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.BooksEdition
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.download.BookDownload
import fi.selbenix.booklibraryui.epub3.Epub3DownloadState
import fi.selbenix.booklibraryui.epub3.Epub3Library
import fi.selbenix.common.Guid
import fi.selbenix.editions.Editions

internal object BookLibraryEntryState {
    /**
     * A non-null loadingState or isDownloading gives DOWNLOADING even if diskState says
     * DOWNLOADED. For example, loadingState null, isDownloading false and PARTIALLY_DOWNLOADED on
     * disk gives PARTIALLY_DOWNLOADED.
     */
    fun epubState(book: Book?, isDownloading: Boolean): BookLibraryEntry.State {
        return when {
            book == null -> {
                BookLibraryEntry.State.NOT_CREATED
            }
            book.loadingState == null && !isDownloading -> {
                // Used as an expression, this when must cover every DiskState value, so adding a
                // value breaks compilation here until it is mapped.
                when (book.diskState) {
                    Book.DiskState.UNDOWNLOADED -> BookLibraryEntry.State.UNDOWNLOADED
                    Book.DiskState.PARTIALLY_DOWNLOADED -> BookLibraryEntry.State.PARTIALLY_DOWNLOADED
                    Book.DiskState.DOWNLOADED -> BookLibraryEntry.State.DOWNLOADED
                }
            }
            else -> BookLibraryEntry.State.DOWNLOADING
        }
    }

    fun epubPresentationState(book: Book?): BookLibraryEntry.PresentationState {
        return when {
            // A null book compares unequal to PRESENTABLE, so it falls through to NOT_PRESENTABLE.
            book?.presentationState == Book.PresentationState.PRESENTABLE -> BookLibraryEntry.PresentationState.PRESENTABLE
            else -> BookLibraryEntry.PresentationState.NOT_PRESENTABLE
        }
    }

    /**
     * Follows the same precedence as epubState. A null audiobook alone gives NOT_CREATED.
     */
    fun audiobookState(audiobook: Audiobook?, isDownloading: Boolean): BookLibraryEntry.State {
        return when {
            audiobook == null -> {
                BookLibraryEntry.State.NOT_CREATED
            }
            audiobook.loadingState == null && !isDownloading -> {
                when (audiobook.diskState) {
                    // A created but unfetched audiobook counts as UNDOWNLOADED, not NOT_CREATED.
                    Audiobook.DiskState.CREATED,
                    Audiobook.DiskState.UNDOWNLOADED -> BookLibraryEntry.State.UNDOWNLOADED
                    Audiobook.DiskState.PARTIALLY_DOWNLOADED -> BookLibraryEntry.State.PARTIALLY_DOWNLOADED
                    Audiobook.DiskState.DOWNLOADED -> BookLibraryEntry.State.DOWNLOADED
                }
            }
            else -> BookLibraryEntry.State.DOWNLOADING
        }
    }

    fun audiobookPresentationState(audiobook: Audiobook?): BookLibraryEntry.PresentationState {
        return when {
            audiobook?.presentationState == Audiobook.PresentationState.PRESENTABLE -> BookLibraryEntry.PresentationState.PRESENTABLE
            else -> BookLibraryEntry.PresentationState.NOT_PRESENTABLE
        }
    }

    /**
     * Takes no downloading flag and relies only on the library's downloadState for the guid. It
     * never yields NOT_CREATED or PARTIALLY_DOWNLOADED.
     */
    fun epub3State(guid: Guid, epub3Library: Epub3Library): BookLibraryEntry.State {
        return when (epub3Library.downloadState(guid)) {
            is Epub3DownloadState.NotDownloaded -> {
                BookLibraryEntry.State.UNDOWNLOADED
            }
            is Epub3DownloadState.Downloaded -> {
                BookLibraryEntry.State.DOWNLOADED
            }
            is Epub3DownloadState.Downloading -> {
                BookLibraryEntry.State.DOWNLOADING
            }
        }
    }

    fun epub3PresentationState(guid: Guid, epub3Library: Epub3Library): BookLibraryEntry.PresentationState {
        return when (epub3Library.downloadState(guid)) {
            // Only a finished download is presentable, so Downloading and NotDownloaded both give
            // NOT_PRESENTABLE.
            Epub3DownloadState.Downloaded -> BookLibraryEntry.PresentationState.PRESENTABLE
            else -> BookLibraryEntry.PresentationState.NOT_PRESENTABLE
        }
    }

    /**
     * Both editions and edition must be non-null. A pending download or isDownloading then gives
     * DOWNLOADING. Otherwise the downloaded-editions provider decides by uuid between DOWNLOADED
     * and UNDOWNLOADED, with no partial state for editions.
     */
    fun editionState(edition: BooksEdition?, editions: Editions?, isDownloading: Boolean, download: BookDownload?): BookLibraryEntry.State {
        return when {
            editions == null -> BookLibraryEntry.State.NOT_CREATED
            edition == null -> BookLibraryEntry.State.NOT_CREATED
            download == null && !isDownloading ->
                if (editions.downloadedEditionsProvider.isEditionDownloaded(edition.uuid)) {
                    BookLibraryEntry.State.DOWNLOADED
                } else {
                    BookLibraryEntry.State.UNDOWNLOADED
                }
            else ->
                BookLibraryEntry.State.DOWNLOADING
        }
    }

    /**
     * Ignores any ongoing download, so an edition already on disk stays PRESENTABLE while
     * editionState reports DOWNLOADING.
     */
    fun editionPresentationState(edition: BooksEdition?, editions: Editions?): BookLibraryEntry.PresentationState {
        return when {
            editions == null -> BookLibraryEntry.PresentationState.NOT_PRESENTABLE
            edition == null -> BookLibraryEntry.PresentationState.NOT_PRESENTABLE
            else -> if (editions.downloadedEditionsProvider.isEditionDownloaded(edition.uuid)) {
                BookLibraryEntry.PresentationState.PRESENTABLE
            } else {
                BookLibraryEntry.PresentationState.NOT_PRESENTABLE
            }
        }
    }
}
