/*
 * Turns reader, audiobook player and podcast playback callbacks from the book library into
 * analytics events, and also builds events on request through the two public logEvent overloads.
 * Four listener objects are registered with the library at construction. They track the active
 * epub and the active audiobook in two nullable pairs and look up metadata asynchronously before
 * logging. Every event starts from baseEvent, which adds title, author, categories and, for shared
 * book metadata, publisher, work id and ISBNs; page, progress or podcast fields are added
 * afterwards. Audiobook events pass through a filter that drops repeats of the last state logged
 * for a guid, kept separately for tracks and books.
 */
package fi.selbenix.booklibraryui.analytics

import android.app.Activity
import fi.selbenix.booklibraryui.BookLibraryCategories
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerStateContext
import fi.selbenix.booklibraryui.audiobooks.PlayerAnalyticsEventListener
import fi.selbenix.booklibraryui.audiobooks.PlayerAnalyticsState
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.epub3.Epub3EventListener
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.booklibraryui.metadata.CombinedBookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import kotlin.math.roundToInt

/**
 * Logs analytics events for books and podcasts based on [BookLibrary] events,
 * and events requested through [logEvent].
 */
public class BookEventLogger(
    private val bookLibrary: BookLibrary,
    private val eventLogger: LibraryEventLogger,
    private val bookMetadataProvider: BookMetadataProvider,
    private val bookLibraryCategories: BookLibraryCategories
) {

    /**
     * Listener for the classic epub reader. Presentation and dismissal start and end a reading
     * session, and page turns are logged against that session. Layout, font, theme and
     * table-of-contents changes are ignored.
     */
    private val booksAnalyticsListener = object : ReaderUiEventListener {
        override fun onPresented(activity: Activity, book: Book, themeIdentifier: String, orientation: ReaderUiEventListener.Orientation) {
            onDidStartReadingEpub(book.guid, BookType.Text.Epub)
        }

        override fun onDismissed(activity: Activity, book: Book) {
            onDidStopReadingEpub(BookType.Text.Epub)
        }

        override fun onNavigatedToPage(activity: Activity, book: Book, currentPage: Int, totalPages: Int) {
            // Page turns count only while a session is active. If the metadata lookup started by
            // onPresented has not emitted yet, activeEpub is still null and the turn is dropped.
            val active = activeEpub ?: return
            logEpubEvent(
                "Did change book page",
                active.second,
                BookType.Text.Epub,
                currentPage,
                totalPages
            )
        }

        override fun onLayoutChanged(activity: Activity, book: Book, orientation: ReaderUiEventListener.Orientation, width: Int, height: Int) {
        }

        override fun onFontSizeChanged(activity: Activity, book: Book, fontSize: Int) {
        }

        override fun onThemeChanged(activity: Activity, book: Book, themeIdentifier: String) {
        }

        override fun onTocOpened(activity: Activity, book: Book) {
        }

        override fun onTocClosed(activity: Activity, book: Book) {
        }
    }

    private val audiobooksAnalyticsListener = object : PlayerEventListener {
        // Maps player states to paired track and book start/end events. Metadata for a newly
        // started book is fetched asynchronously, so activeAudiobook stays null until that lookup
        // emits.
        override fun onPlaybackStateChanged(player: AudiobookPlayer, state: PlayerEventListener.State) {
            when (state) {
                PlayerEventListener.State.PLAYING -> {
                    val active = activeAudiobook
                    if (active != null) {
                        if (active.first == player.guid) {
                            // There is already an active book, this is possibly just a stop-play
                            // cycle on a track change. Log a "start listening" event here as well.
                            logAudiobookEvent(
                                "Did start listening to track",
                                active.second,
                                PlayingState.PLAYING,
                                PlayingStateType.TRACK
                            )
                            // Both events go through logAudiobookEvent, which drops each one when
                            // the last state recorded for this guid and type is already PLAYING. A
                            // repeated PLAYING callback therefore logs nothing new.
                            logAudiobookEvent(
                                "Did start listening to book",
                                active.second,
                                PlayingState.PLAYING,
                                PlayingStateType.BOOK
                            )
                        } else {
                            // The user started another book.
                            activeAudiobook = null
                        }
                    }

                    // Reached when no book was active, and also after a different guid cleared the
                    // pair above. The new pair is set only inside the subscription.
                    if (activeAudiobook == null) {
                        val metadataSingle = bookMetadataProvider.localMetadata(player.guid)
                        metadataSingle.subscribeBy {
                            // A lookup with no value ends silently. Combined metadata is narrowed
                            // to its audiobook part, and anything that is neither BookMetadata nor
                            // PodcastEpisode is not tracked.
                            var metadata = it.value ?: return@subscribeBy
                            if (metadata is CombinedBookMetadata) {
                                metadata = metadata.audiobookMetadata
                            } else if (metadata !is BookMetadata && metadata !is PodcastEpisode) {
                                return@subscribeBy
                            }

                            activeAudiobook = Pair(player.guid, metadata)

                            logAudiobookEvent(
                                "Did start listening to track",
                                metadata,
                                PlayingState.PLAYING,
                                PlayingStateType.TRACK
                            )
                            logAudiobookEvent(
                                "Did start listening to book",
                                metadata,
                                PlayingState.PLAYING,
                                PlayingStateType.BOOK
                            )
                        }
                    }
                }

                PlayerEventListener.State.PAUSED,
                PlayerEventListener.State.STOPPED,
                PlayerEventListener.State.NONE,
                PlayerEventListener.State.UNKNOWN -> {
                    // Any non-playing state ends the track. The book is ended only when the
                    // context is not a track change, so moving between tracks keeps the book
                    // session open. activeAudiobook is not cleared here, so the next PLAYING for
                    // the same guid takes the re-log branch.
                    val active = activeAudiobook ?: return
                    logAudiobookEvent(
                        "Did end listening to track",
                        active.second,
                        PlayingState.STOPPED,
                        PlayingStateType.TRACK
                    )

                    when (state.context) {
                        AudiobookPlayerStateContext.TRACK_DID_CHANGE,
                        AudiobookPlayerStateContext.TRACK_WILL_CHANGE -> {
                            // do nothing;
                        }
                        else -> logAudiobookEvent(
                            "Did end listening to book",
                            active.second,
                            PlayingState.STOPPED,
                            PlayingStateType.BOOK
                        )
                    }
                }
            }
        }
    }

    /**
     * Measures podcast listening time per guid from reported positions, treated as milliseconds.
     * An entry is created on start and removed on end, and progress for a guid without an entry is
     * ignored.
     */
    private val audiobooksPlayerAnalyticsEventListener = object : PlayerAnalyticsEventListener {
        private val states = mutableMapOf<Guid, PlayerAnalyticsState>()
        // log events in 30 sec intervals
        private val PROGRESS_EVENT_LOG_INTERVAL_MS = 29_999

        override fun onDidStartPlayback(guid: Guid, position: Int) {
            // A new start replaces any earlier state for that guid, so time from an unfinished
            // earlier playback is never logged.
            states[guid] = PlayerAnalyticsState(position)
        }

        override fun onDidEndPlayback(guid: Guid, position: Int) {
            // Logs the final chunk before the entry is removed. For example, start 60000 and end
            // 75000 logs 15000 ms, which is 15 seconds.
            val state = states[guid] ?: return
            if (state.hasStartTime) {
                val elapsed = position - state.startTime
                logPodcastProgress(guid, elapsed)
                state.startTime = -1
            }
            states.remove(guid)
        }

        override fun onDidStartTrackPlayback(trackGuid: Guid, position: Int) {}
        override fun onDidEndTrackPlayback(trackGuid: Guid, position: Int) {}

        override fun onPlaybackDidProgress(guid: Guid, position: Int) {
            val state = states[guid] ?: return
            // A chunk is logged once the position passes the start by the interval. For example,
            // startTime 10000 and position 39999 logs 29999, and startTime moves to 39999 so the
            // next chunk counts from there.
            if (state.hasStartTime && position >= state.startTime + PROGRESS_EVENT_LOG_INTERVAL_MS) {
                val elapsed = position - state.startTime
                logPodcastProgress(guid, elapsed)
                state.startTime = position
            }
        }

        override fun onTrackPlaybackDidProgress(trackGuid: Guid, position: Int) {}
    }

    /**
     * Listener for the epub3 reader, which reports progress as a fraction rather than as pages.
     */
    private val epub3AnalyticsEventListener = object : Epub3EventListener {
        override fun onPresented(guid: Guid) {
            onDidStartReadingEpub(guid, BookType.Text.Epub3)
        }

        override fun onDismissed(guid: Guid) {
            onDidStopReadingEpub(BookType.Text.Epub3)
        }

        override fun onDidProgress(guid: Guid, progress: Double, isFinished: Boolean) {
            // The guid argument is not used. The event uses the active session's metadata, with
            // the reported fraction as progress.
            val active = activeEpub ?: return
            logEpubEvent(
                "Did progress in book",
                active.second,
                BookType.Text.Epub3,
                progress = progress
            )
        }
    }

    // State

    private var activeEpub: Pair<Guid, BookMetadata>? = null
    /**
     * Active sessions pair a guid with its metadata. activeEpub holds the text metadata and
     * activeAudiobook holds book or podcast metadata. Both are set only inside metadata
     * subscriptions and cleared on stop, or when another book starts.
     */
    private var activeAudiobook: Pair<Guid, Metadata>? = null

    init {
        // The listener properties are declared above this block, so they are already initialised
        // when they are registered.
        attachLogger()
    }

    // Attaching

    private fun attachLogger() {
        // This class has no method that removes these listeners.
        bookLibrary.addBooksAnalyticsListener(booksAnalyticsListener)
        bookLibrary.addAudiobookPlayerEventListener(audiobooksAnalyticsListener)
        bookLibrary.addAudiobookPlayerAnalyticsEventListener(audiobooksPlayerAnalyticsEventListener)
        bookLibrary.addEpub3AnalyticsListener(epub3AnalyticsEventListener)
    }

    // Building Event objects

    public fun logEvent(eventName: String, metadata: Metadata) {
        // Built synchronously and without a type, so baseEvent's null-type branch tries to add
        // both ISBNs.
        val event = baseEvent(eventName, metadata)
        eventLogger.onEvent(event)
    }

    /**
     * The asynchronous variant looks up local metadata for the guid and drops the event if none is
     * found. Entries from map are set after the base attributes and the optional media type.
     */
    public fun logEvent(eventName: String, guid: Guid, type: BookType? = null, map: Map<String, String>? = null) {
        val metadataSingle = bookMetadataProvider.localMetadata(guid)
        metadataSingle.subscribeBy {
            val metadata = it.value ?: return@subscribeBy
            val event = baseEvent(eventName, metadata, type)
            map?.keys?.forEach { key ->
                event.setAttribute(key, map[key])
            }
            eventLogger.onEvent(event)
        }
    }

    /**
     * Returns the identifier of the first audio external id whose type matches the custom
     * identifier string. It returns null if the list is missing or has no match.
     */
    private fun audiobookWorkId(metadata: SharedBookMetadata) =
        metadata.audioExternalIds?.find {
            it.identifierType == "custom:Kirjav\u00e4lityksen teostunniste"
        }?.identifier

    private fun epubWorkId(metadata: SharedBookMetadata) =
        metadata.textExternalIds?.find {
            it.identifierType == "custom:Kirjav\u00e4lityksen teostunniste"
        }?.identifier


    /**
     * Categories come from the library, sorted and joined. For example, ["Fantasy", "Crime"]
     * becomes "Crime, Fantasy", and an empty list becomes "". If the library returns null, the
     * value falls back to extraMetadata's category for shared metadata, otherwise "". Only
     * SharedBookMetadata gets publisher, work id, media type and ISBNs.
     */
    private fun baseEvent(eventName: String, metadata: Metadata, type: BookType? = null): Event {
        val event = Event.create(eventName)
        event.setAttribute("BookTitle", metadata.title)
        event.setAttribute("BookAuthor", metadata.authorOrArtist)

        val categories = bookLibraryCategories.categoriesForBook( guids(metadata) )?.sorted()?.joinToString(", ")
            ?: if (metadata is SharedBookMetadata) { metadata.extraMetadata?.category } else { "" }
        event.setAttribute("BookCategories", categories)

        if (metadata is SharedBookMetadata) {
            event.setAttribute("BookPublisher", metadata.publisherName)
            workId(metadata)?.let { event.setAttribute("BookWorkId", it) }

            // The specific text types are checked before the generic BookType.Text branch because
            // when takes the first match. Other text types get only the text ISBN and no media
            // type, while a null type tries both ISBNs.
            when (type) {
                is BookType.Text.Epub -> {
                    event.setAttribute("BookMediaType", "epub")
                    setEpubIsbn(metadata, event)
                }
                is BookType.Text.Epub3 -> {
                    event.setAttribute("BookMediaType", "epub3")
                    setEpubIsbn(metadata, event)
                }
                is BookType.Text.Edition -> {
                    event.setAttribute("BookMediaType", "edition")
                    setEpubIsbn(metadata, event)
                }
                is BookType.Text -> {
                    setEpubIsbn(metadata, event)
                }
                is BookType.Audio -> {
                    event.setAttribute("BookMediaType", "audio")
                    setAudioIsbn(metadata, event)
                }
                null -> {
                    setEpubIsbn(metadata, event)
                    setAudioIsbn(metadata, event)
                }
            }
        }

        return event
    }

    /**
     * Adds the first ISBN-13 from the audio ids. The cast needs SharedBookMetadata, which
     * baseEvent checks before calling.
     */
    private fun setAudioIsbn(metadata: Metadata, event: Event) {
        (metadata as SharedBookMetadata).audioExternalIds?.firstOrNull {
            it.identifierType == "ISBN-13"
        }?.identifier?.let { event.setAttribute("BookAudioISBN", it) }
    }

    private fun setEpubIsbn(metadata: Metadata, event: Event) {
        (metadata as SharedBookMetadata).textExternalIds?.firstOrNull {
            it.identifierType == "ISBN-13"
        }?.identifier?.let { event.setAttribute("BookEpubISBN", it) }
    }

    /**
     * The text work id is preferred, and the audio one is used only when the text one is null.
     */
    private fun workId(metadata: SharedBookMetadata): String? {
        return epubWorkId(metadata) ?: audiobookWorkId(metadata)
    }

    /**
     * States compared by the audiobook repeat filter.
     */
    enum class PlayingState {
        PLAYING,
        STOPPED
    }

    enum class PlayingStateType {
        BOOK,
        TRACK
    }

    /**
     * Last guid and state logged, kept once for tracks and once for books. They are checked and
     * updated before each audiobook event.
     */
    private var latestTrackPlayingState: Pair<Guid, PlayingState>? = null
    private var latestBookPlayingState: Pair<Guid, PlayingState>? = null

    /**
     * Tracks and books are filtered independently. For example, end-track then end-book for one
     * guid both pass, but a second end-book with no start in between is dropped. The event itself
     * is built in the positions callback, with the stored position's progress as BookProgress.
     */
    private fun logAudiobookEvent(eventName: String, metadata: Metadata, state: PlayingState, type: PlayingStateType) {
        if (type == PlayingStateType.TRACK) {
            if (latestTrackPlayingState?.first  == metadata.guid) {
                if (latestTrackPlayingState?.second == state) {
                    Log.debug { "Ignoring track event identical to the previous one: ${latestTrackPlayingState}" }
                    return
                }
            }
            latestTrackPlayingState = Pair(metadata.guid, state)
        }

        if (type == PlayingStateType.BOOK) {
            if (latestBookPlayingState?.first  == metadata.guid) {
                if (latestBookPlayingState?.second == state) {
                    Log.debug { "Ignoring book event identical to the previous one: ${latestBookPlayingState}" }
                    return
                }
            }
            latestBookPlayingState = Pair(metadata.guid, state)
        }

        bookLibrary.positions(metadata.guid) { _, position, _ ->
            val event = baseEvent(eventName, metadata)
            position?.let { event.setAttribute("BookProgress", formatProgress(it.progress)) }
            eventLogger.onEvent(event)
        }
    }

    /**
     * Page numbers are added only when both are given. The progress source depends on the type:
     * Epub uses the stored marker, Epub3 uses the passed fraction, and other types get none.
     * baseEvent gets no type here, so no media type is set.
     */
    private fun logEpubEvent(
        eventName: String,
        metadata: BookMetadata,
        type: BookType,
        currentPage: Int? = null,
        totalPages: Int? = null,
        progress: Double? = null
    ) {
        bookLibrary.positions(metadata.guid) { marker, _, _ ->
            val event = baseEvent(eventName, metadata)
            if (currentPage != null && totalPages != null) {
                event.setAttribute("BookCurrentPage", currentPage)
                event.setAttribute("BookTotalPages", totalPages)
            }

            when(type) {
                BookType.Text.Epub -> {
                    marker?.let {
                        event.setAttribute("BookProgress",
                            formatProgress(it.progress))
                    }
                }
                BookType.Text.Epub3 -> {
                    progress?.let {
                        event.setAttribute("BookProgress",
                            formatProgress(it))
                    }
                }
                else -> {}
            }

            eventLogger.onEvent(event)
        }
    }

    private fun logPodcastProgress(guid: Guid, elapsed: Int) {
        // The value is in milliseconds, so 500 or less is discarded.
        if (elapsed <= 500) {
            // must have listened for more than 500 ms to count it
            return
        }

        // Any source is accepted, but only podcast episodes pass. Other metadata becomes an empty
        // Optional and is dropped below.
        bookMetadataProvider.anySourceMetadata(guid)
            .flatMap { optional ->
                if (optional.value is PodcastEpisode) {
                    Single.just(optional)
                } else {
                    Single.just(Optional(null))
                }
            }.subscribeBy {
            val podcastMetadata = it.value ?: return@subscribeBy
            if (podcastMetadata is PodcastEpisode) {
                val event = Event.create("Did progress in podcast")
                event.setAttribute("PodcastId", podcastMetadata.analyticsData?.rssGuid)
                // Rounded to whole seconds: 29999 ms gives 29.999, then 30, and 1499 ms gives 1.
                event.setAttribute("PodcastProgressSeconds",
                    (elapsed / 1000F).roundToInt())
                event.setAttribute("PodcastSeriesTitle", podcastMetadata.seriesTitle)
                event.setAttribute("PodcastEpisodeTitle", podcastMetadata.title)
                event.setAttribute("PodcastEpisodeAuthor", podcastMetadata.authorOrArtist)
                event.setAttribute("PodcastEpisodeDurationSeconds", podcastMetadata.audioDuration)
                eventLogger.onEvent(event)
            }
        }
    }

    /**
     * Converts a fraction to a whole percent with rint, where ties go to the even number. For
     * example, 0.4567 gives 45.67, then 46, and 0.125 gives 12.5, then 12.
     */
    private fun formatProgress(progress: Double) : Int {
        return Math.rint(progress * 100).toInt()
    }

    private fun onDidStartReadingEpub(guid: Guid, type: BookType) {
        // A new presentation while a session is open discards the old session without logging its
        // end.
        if (activeEpub != null) {
            Log.warn { "An epub is already active: $activeEpub" }
            activeEpub = null
        }

        val metadataSingle = bookMetadataProvider.localMetadata(guid)
        metadataSingle.subscribeBy {
            var metadata = it.value ?: return@subscribeBy

            // Combined metadata is narrowed to its text part, and non-book metadata starts no
            // session.
            if (metadata is CombinedBookMetadata) {
                metadata = metadata.textMetadata
            } else if (metadata !is BookMetadata) {
                return@subscribeBy
            }

            activeEpub = Pair(guid, metadata)
            logEpubEvent("Did start reading book", metadata, type)
        }
    }

    private fun onDidStopReadingEpub(type: BookType) {
        // Ending needs an active session. The end event uses the type passed here, and activeEpub
        // is cleared right away while the event is still built later with the captured metadata.
        val active = activeEpub ?: return
        logEpubEvent("Did end reading book", active.second, type)
        activeEpub = null
    }
}
