/*
 * Listens to the library's page-navigation, audiobook playback-state and EPUB3 progress events and
 * republishes the stored positions as three typed Rx streams. Each event leads to a
 * bookLibrary.positions(guid) lookup. The callback picks the reading marker, the audio position or
 * the EPUB3 locator, and emits it only when it is non-null. While an audiobook plays, a shared
 * handler re-reads its audio position every five seconds until the playback state changes.
 * Listeners are attached in init, and onDestroy must be called to detach them and cancel polling.
 */
package fi.selbenix.booklibraryui.position

import android.app.Activity
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Kind
import fi.selbenix.booklibraryui.audiobooks.PlaybackMetadata
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.epub3.Epub3EventListener
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * bridge book library UI analytics events to book position observers
 */
class PositionEventBridge(private val bookLibrary: BookLibrary) {

    /**
     * Only page navigation triggers a lookup; every other reader callback is a no-op.
     */
    private val booksAnalyticsListener: ReaderUiEventListener = object : ReaderUiEventListener {
        override fun onDismissed(activity: Activity, book: Book) { }
        override fun onPresented(activity: Activity, book: Book, themeIdentifier: String, orientation: ReaderUiEventListener.Orientation) { }
        override fun onTocOpened(activity: Activity, book: Book) { }
        override fun onTocClosed(activity: Activity, book: Book) { }
        override fun onNavigatedToPage(activity: Activity, book: Book, page: Int, pageCount: Int) { onPageChanged(book.guid) }
        override fun onThemeChanged(activity: Activity, book: Book, themeIdentifier: String) { }
        override fun onFontSizeChanged(activity: Activity, book: Book, fontSize: Int) { }
        override fun onLayoutChanged(activity: Activity, book: Book, orientation: ReaderUiEventListener.Orientation, width: Int, height: Int) { }
    }
    private val audiobooksAnalyticsListener: PlayerEventListener = object : PlayerEventListener {
        override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
            // Any kind other than MUSIC counts as an audiobook: music never publishes positions,
            // though a pause still cancels polling.
            val isAudiobook = audiobookPlayer.audiobook.kind != Kind.MUSIC
            // Full metadata uses the player's own guid; per-track metadata uses the current TOC
            // entry's guid, which is null when there is no entry.
            val guidOrNull = when (audiobookPlayer.metadata) {
                is PlaybackMetadata.Full -> audiobookPlayer.guid
                is PlaybackMetadata.PerTrack -> audiobookPlayer.currentTocEntry?.guid
            }

            // Without a guid the event is ignored entirely, so a running poll is neither started
            // nor cancelled.
            if (guidOrNull != null) { // no current track available?
                when (state) {
                    PlayerEventListener.State.PLAYING -> if (isAudiobook) pollAudio(guidOrNull) // start recording additional bookmarks
                    PlayerEventListener.State.PAUSED, PlayerEventListener.State.STOPPED, PlayerEventListener.State.NONE -> {
                        if (isAudiobook) updateAudioPosition(guidOrNull) // store bookmark as position
                        // This runs for music as well, clearing any pending poll.
                        audioPollHandler.removeCallbacksAndMessages(null) // stop recording additional
                    }
                    // UNKNOWN leaves any running poll untouched.
                    PlayerEventListener.State.UNKNOWN -> { }
                }
            }
        }
    }
    private val epub3EventListener: Epub3EventListener = object : Epub3EventListener {
        override fun onPresented(guid: Guid) { }
        override fun onDismissed(guid: Guid) { }
        // The progress and completed arguments are ignored; the locator is re-read from the
        // library instead.
        override fun onDidProgress(guid: Guid, progress: Double, completed: Boolean) { updateEpub3Position(guid) }
    }
    /**
     * One handler serves every poll, so clearing it with a null token stops whichever guid is
     * being polled.
     */
    private val audioPollHandler = AndroidVersionUtils.currentLooperHandler()
    /**
     * PublishSubjects emit only to current subscribers, so a late subscriber gets no earlier
     * position.
     */
    private val audioPublisher = PublishSubject.create<BookAudioPosition>()
    private val epubPublisher = PublishSubject.create<BookEpubPosition>()
    private val epub3Publisher = PublishSubject.create<BookEpub3Position>()

    /**
     * Exposed as Observable so callers can subscribe but cannot push values.
     */
    val audioObservable: Observable<BookAudioPosition>
        get() = audioPublisher
    val epubObservable: Observable<BookEpubPosition>
        get() = epubPublisher
    val epub3Observable: Observable<BookEpub3Position>
        get() = epub3Publisher

    private fun onPageChanged(guid: Guid) {
        // The lookup returns marker, audio position and locator; only the marker is used here.
        bookLibrary.positions(guid) { marker, _, _ ->
            marker?.let {
                epubPublisher.onNext(BookEpubPosition(guid, it))
            }
        }
    }

    private fun pollAudio(guid: Guid) {
        // Clearing first keeps repeated PLAYING events from stacking parallel poll chains.
        audioPollHandler.removeCallbacksAndMessages(null) // cancel previous
        // Each run reposts itself, so PLAYING at t=0 publishes at 5 s, 10 s, 15 s and so on until
        // pause, stop or onDestroy.
        audioPollHandler.postDelayed(5000L) {
            updateAudioPosition(guid)
            pollAudio(guid)
        }
    }

    /**
     * Also called directly on pause or stop, so the final position is published without waiting
     * for the next poll.
     */
    private fun updateAudioPosition(guid: Guid) {
        bookLibrary.positions(guid) { _, position, _ ->
            if (position != null) {
                audioPublisher.onNext(BookAudioPosition(guid, position))
            }
        }
    }

    private fun updateEpub3Position(guid: Guid) {
        bookLibrary.positions(guid) { _, _, locator ->
            if (locator != null) {
                epub3Publisher.onNext(BookEpub3Position(guid, locator))
            }
        }
    }

    /**
     * Listeners go live as soon as the bridge is constructed, so each instance needs a matching
     * onDestroy.
     */
    init {
        bookLibrary.addBooksAnalyticsListener(booksAnalyticsListener)
        bookLibrary.addAudiobookPlayerEventListener(audiobooksAnalyticsListener)
        bookLibrary.addEpub3AnalyticsListener(epub3EventListener)
    }

    /**
     * Without this, the library keeps referencing these listeners and the self-reposting poll
     * keeps running.
     */
    fun onDestroy() {
        bookLibrary.removeBooksAnalyticsListener(booksAnalyticsListener)
        bookLibrary.removeAudiobookPlayerEventListener(audiobooksAnalyticsListener)
        bookLibrary.removeEpub3AnalyticsListener(epub3EventListener)
        audioPollHandler.removeCallbacksAndMessages(null)
    }
}
