/*
 * Marks books as read in a ReadBooksListStore when a reading event signals that an edition is
 * finished. There are four triggers: the optional completion stream, reaching the final page, the
 * audiobook player reporting completion, and EPUB progress near 1.0. Each one goes through
 * setCompleted, which resolves the edition through the app content provider and hands the
 * resulting book guids to the store. The other listener callbacks do nothing.
 */
package fi.selbenix.booklibraryui.readbookslist

import android.app.Activity
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerStateContext
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.epub3.Epub3EventListener
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.extensions.almostEquals
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable

class BookCompletionListener(
    private val readBooksListStore: ReadBooksListStore,
    private val didCompleteEdition: Observable<Guid>?,
) : PlayerEventListener, ReaderUiEventListener, Epub3EventListener {

    /**
     * setCompleted reads this wrapper's single on every completion and does not keep its own
     * provider reference.
     */
    private val appContentProvider: ProviderSingleWrapper<AppContentProvider> = Provider.appContentProvider

    init {
        // With a null stream, completions come only from the listener callbacks below.
        if (didCompleteEdition != null) {
            didCompleteEdition.subscribeBy { editionGuid ->
                setCompleted(editionGuid)
            }.ignoreDisposable()
        }
    }

    override fun onPresented(
        activity: Activity,
        book: Book,
        themeIdentifier: String,
        orientation: ReaderUiEventListener.Orientation
    ) {
    }

    override fun onPresented(guid: Guid) {
    }

    // Reaching the last page marks the book as read.
    override fun onNavigatedToPage(activity: Activity, book: Book, position: Int, totalPositions: Int) {
        // Example: with totalPositions 120, only position 120 marks the book; position 119 does
        // nothing.
        if (position == totalPositions) {
            setCompleted(book.guid)
        }
    }

    override fun onDismissed(activity: Activity, book: Book) {
    }

    override fun onDismissed(guid: Guid) {
    }

    override fun onTocOpened(activity: Activity, book: Book) {
    }

    override fun onTocClosed(activity: Activity, book: Book) {
    }

    override fun onFontSizeChanged(activity: Activity, book: Book, fontSize: Int) {
    }

    override fun onThemeChanged(activity: Activity, book: Book, themeIdentifier: String) {
    }

    override fun onLayoutChanged(
        activity: Activity,
        book: Book,
        orientation: ReaderUiEventListener.Orientation,
        width: Int,
        height: Int
    ) {
    }

    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        // Any other state context is ignored, and the player's own guid is used as the edition
        // guid.
        if (state.context == AudiobookPlayerStateContext.BOOK_DID_COMPLETE) {
            setCompleted(audiobookPlayer.guid)
        }
    }

    // Resolves the edition to its metadata and marks the resulting books as read.
    private fun setCompleted(editionGuid: Guid) {
        // The metadata lookup may return zero or several items, and each returned item's guid is
        // marked. An empty result still reaches the store as an empty collection. A failed lookup
        // marks nothing, since only onSuccess is handled.
        appContentProvider
            .single
            .flatMap { it.itemMetadata(listOf(editionGuid)) }
            .subscribeBy(
                onSuccess = {
                    val bookGuid = it.map { it.guid }
                    readBooksListStore.setCompleted(bookGuid, completed = true)
                }
            )
    }

    override fun onDidProgress(guid: Guid, progress: Double, userInitiated: Boolean) {
        // almostEquals is used instead of ==, so a value a hair off 1.0 still counts, within that
        // function's tolerance.
        if (progress.almostEquals(1.0)) {
            setCompleted(guid)
        }
    }
}
