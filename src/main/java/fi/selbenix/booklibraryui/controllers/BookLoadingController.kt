/*
 * Downloads and opens library books in four formats (audiobook, edition, epub and epub3) by
 * driving the per-format methods of BookLibraryEntry. Each open call records a PendingEntry as
 * both pending and opening. It then either opens at once or only starts a load, leaving the
 * pending entry for a later startOpeningBookIfPending call on the same entry and type. Opening
 * fetches a token when needed, runs the access check and hands the result to
 * BookOpening.onWillOpenBook, which decides whether an activity or player is started. Loading
 * events from every registered entry update the reading list, last-access dates, analytics and the
 * opening guard, and are then republished through loadingEvents. The three PendingEntry fields are
 * the shared state that keeps repeated taps, prompts and loads from opening the same book twice.
 */
package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningImpl
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.LastAccessedStore
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.ListeningBehaviorPromptForPositionChoice
import fi.selbenix.booklibraryui.audiobooks.ListeningBehaviorShowPlayer
import fi.selbenix.booklibraryui.audiobooks.PlaybackMetadata
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.SyncedAudioPositionAlertFactory
import fi.selbenix.booklibraryui.entitlements.BookOpeningAccessCheck
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.library.Book
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.library.metadataForType
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.Single
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Keeps mutable opening state in plain fields with no locking, and collects entry events on
 * Scopes.main.
 */
class BookLoadingController(
    private val bookLibrary: BookLibrary,
    private val tokenProvider: TokenProvider,
    bookOpening: BookOpening?,
    private val readingListController: ReadingListController,
    private val lastAccessedStore: LastAccessedStore,
    private val bookOpeningAccessCheck: BookOpeningAccessCheck,
    private val editionsEventLogger: EditionsEventLogger?,
) {
    /**
     * Passed as userInfo to the explicit load* downloads. handleLoadingEvent casts userInfo back
     * to this type, so only loads carrying it log the start and finish analytics events. The loads
     * started by the open* methods pass none and are not logged.
     */
    data class AnalyticsInfo(
        val bookMediaType: BookType,
        val eventClass: EventClass,
    ) {
        enum class EventClass {
            OFFLINE_DOWNLOAD,
        }
    }

    /**
     * matches compares both entry and type, so the same entry opened as epub and as epub3 counts
     * as two different requests. Only openAudiobook fills audiobookStartPosition.
     */
    data class PendingEntry(
        val entry: BookLibraryEntry,
        val type: BookType,
        val audiobookStartPosition: Position? = null,
    )

    /**
     * When no host implementation is supplied, BookOpeningImpl makes the open decision.
     */
    private val bookOpening: BookOpening = bookOpening ?: BookOpeningImpl()
    private val eventLogger = Provider.bookEventLogger

    // Also decides how the player screen's Play starts (the synced position's choice)
    private val listeningPositionController = ListeningPositionController(bookLibrary).also { bookLibrary.setSyncedAudioPositionController(it) }

    /**
     * Has no replay and a one-slot extra buffer that drops the oldest value, so emit never
     * suspends. Collectors only see events sent after they subscribe, and a slow collector can
     * miss older events.
     */
    private val loadingEventPublisher: MutableSharedFlow<BookLibraryEntry.LoadingEvent> =
        MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST)
    val loadingEvents: SharedFlow<BookLibraryEntry.LoadingEvent> = loadingEventPublisher.asSharedFlow()

    /**
     * Set by each open* call and cleared once opening actually proceeds (continueOpening or an
     * existing player). While it matches, startOpeningBookIfPending is allowed to act.
     */
    private var pendingEntry: PendingEntry? = null
    /**
     * Non-null while the start-position dialog is shown for that entry, so repeated
     * startOpeningBookIfPending calls do not stack dialogs.
     */
    private var promptedPendingEntry: PendingEntry? = null
    /**
     * Makes a second open* call for the same entry and type a no-op. It is cleared on stop, on
     * load stop or failure, on denial, on a failed position prompt, and after the host allows the
     * open.
     */
    private var openingEntry: PendingEntry? = null

    /**
     * Keyed by the metadata guid. For each guid, only the first entry registered is subscribed to
     * loading events.
     */
    private val knownLibraryEntries: MutableMap<Guid, BookLibraryEntry> = mutableMapOf()

    /**
     * Lets a caller drop the prompt guard so startOpeningBookIfPending can act on that entry
     * again.
     */
    fun clearPromptState() {
        promptedPendingEntry = null
    }

    /**
     * Silently does nothing when the metadata has no variant for bookType or no entry can be made.
     */
    fun deleteLibraryEntry(
        metadata: Metadata,
        bookType: BookType,
    ) {
        // Passes skipRegistration so that deleting does not subscribe to the entry's loading
        // events.
        val entry = libraryEntry(metadata, bookType, true) ?: return
        // The specific Text subtypes are matched first. The bare BookType.Text branch exists to
        // make the when exhaustive and fails if reached.
        when (bookType) {
            is BookType.Audio -> entry.deleteAudiobook()
            is BookType.Text.Edition -> entry.deleteEdition()
            is BookType.Text.Epub -> entry.deleteEpub()
            is BookType.Text.Epub3 -> entry.deleteEpub3()
            is BookType.Text -> error("Should have been handled by specific handler")
        }
    }

    /**
     * Starts an offline download, tagged with AnalyticsInfo so its start and finish are logged. A
     * second call while the audiobook state is DOWNLOADING only logs and returns.
     */
    fun loadAudiobook(metadata: Metadata) {
        val metadataForType = metadataForType(metadata, BookType.Audio) ?: return
        val entry = libraryEntry(metadata, BookType.Audio) ?: return

        if (entry.audiobookState == BookLibraryEntry.State.DOWNLOADING) {
            Log.debug { "Already downloading." }
            return
        }

        entry.startLoadingAudiobook(metadataForType, AnalyticsInfo(BookType.Audio, AnalyticsInfo.EventClass.OFFLINE_DOWNLOAD))
    }

    /**
     * Same flow as loadAudiobook, for the edition format and its editionState.
     */
    fun loadEdition(metadata: Metadata) {
        val metadataForType = metadataForType(metadata, BookType.Text.Edition) ?: return
        val entry = libraryEntry(metadata, BookType.Text.Edition) ?: return

        if (entry.editionState == BookLibraryEntry.State.DOWNLOADING) {
            Log.debug { "Already downloading." }
            return
        }
        entry.startLoadingEdition(metadataForType, AnalyticsInfo(BookType.Text.Edition, AnalyticsInfo.EventClass.OFFLINE_DOWNLOAD))
    }

    /**
     * Same flow as loadAudiobook, for the epub format and its epubState.
     */
    fun loadEpub(metadata: Metadata) {
        val metadataForType = metadataForType(metadata, BookType.Text.Epub) ?: return
        val entry = libraryEntry(metadata, BookType.Text.Epub) ?: return

        if (entry.epubState == BookLibraryEntry.State.DOWNLOADING) {
            Log.debug { "Already downloading." }
            return
        }
        entry.startLoadingEpub(metadataForType, AnalyticsInfo(BookType.Text.Epub, AnalyticsInfo.EventClass.OFFLINE_DOWNLOAD))
    }

    /**
     * Same flow as loadAudiobook, for the epub3 format and its epub3State.
     */
    fun loadEpub3(metadata: Metadata) {
        val metadataForType = metadataForType(metadata, BookType.Text.Epub3) ?: return
        val entry = libraryEntry(metadata, BookType.Text.Epub3) ?: return

        if (entry.epub3State == BookLibraryEntry.State.DOWNLOADING) {
            Log.debug { "Already downloading." }
            return
        }
        entry.startLoadingEpub3(metadataForType, AnalyticsInfo(BookType.Text.Epub3, AnalyticsInfo.EventClass.OFFLINE_DOWNLOAD))
    }

    /**
     * position, when given, is carried in the PendingEntry and later used as the start position
     * for playback.
     */
    fun openAudiobook(
        metadata: Metadata,
        activity: Activity?,
        position: Position? = null,
    ) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }
        val metadataForType = metadataForType(metadata, BookType.Audio) ?: return
        val entry = libraryEntry(metadata, BookType.Audio) ?: return

        // A repeated tap for an audiobook that is already being opened is ignored.
        if (matches(openingEntry, entry, BookType.Audio)) {
            return
        } else {
            // Both fields share one instance. pendingEntry is consumed when opening proceeds,
            // while openingEntry stays until the open finishes or fails.
            val pendingEntry = PendingEntry(entry, BookType.Audio, position)
            this@BookLoadingController.pendingEntry = pendingEntry
            openingEntry = pendingEntry
        }

        // If the audiobook cannot be presented yet, only a streaming load starts. Opening then
        // needs a later startOpeningBookIfPending call for this entry.
        if (entry.audiobookPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE) {
            startOpeningBookIfPending(entry, metadataForType, BookType.Audio, activity)
        } else {
            entry.startLoadingAudiobookForStreaming(metadataForType)
        }
    }

    fun openEdition(
        metadata: Metadata,
        activity: Activity?,
    ) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }
        val metadataForType = metadataForType(metadata, BookType.Text.Edition) ?: return
        val entry = libraryEntry(metadata, BookType.Text.Edition) ?: return

        if (matches(openingEntry, entry, BookType.Text.Edition)) {
            return
        } else {
            val pendingEntry = PendingEntry(entry, BookType.Text.Edition)
            this@BookLoadingController.pendingEntry = pendingEntry
            openingEntry = pendingEntry
        }

        // Has three cases. A presentable edition opens now. An edition with no loading state
        // starts loading, without AnalyticsInfo. An edition already loading goes to
        // startOpeningBookIfPending.
        if (entry.editionPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE) {
            startOpeningBookIfPending(
                entry,
                metadataForType,
                BookType.Text.Edition,
                activity,
            )
        } else {
            if (entry.editionLoadingState == null) {
                entry.startLoadingEdition(metadataForType)
            } else {
                // Here the edition is not presentable, so startOpeningBookIfPending stops at its
                // presentability check unless the state has changed in between. The pending entry
                // stays recorded.
                startOpeningBookIfPending(
                    entry,
                    metadataForType,
                    BookType.Text.Edition,
                    activity,
                )
            }
        }
    }

    /**
     * Unlike the audio and edition paths, nothing checks presentability here.
     * startOpeningBookIfPending does that check itself.
     */
    fun openEpub(
        metadata: Metadata,
        activity: Activity?,
    ) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }
        val metadataForType = metadataForType(metadata, BookType.Text.Epub) ?: return
        val entry = libraryEntry(metadata, BookType.Text.Epub)

        if (entry == null) {
            return
        }

        if (matches(openingEntry, entry, BookType.Text.Epub)) {
            return
        } else {
            val pendingEntry = PendingEntry(entry, BookType.Text.Epub)
            this@BookLoadingController.pendingEntry = pendingEntry
            openingEntry = pendingEntry
        }

        // A null loading state means no load has been started for this epub, so one is started
        // instead of opening.
        if (entry.epubLoadingState == null) {
            entry.startLoadingEpub(metadataForType)
        } else {
            startOpeningBookIfPending(
                entry,
                metadataForType,
                BookType.Text.Epub,
                activity,
            )
        }
    }

    /**
     * Same flow as openEpub, using the epub3 loading state and loader.
     */
    fun openEpub3(
        metadata: Metadata,
        activity: Activity?,
    ) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }
        val metadataForType = metadataForType(metadata, BookType.Text.Epub3) ?: return
        val entry = libraryEntry(metadata, BookType.Text.Epub3) ?: return

        if (matches(openingEntry, entry, BookType.Text.Epub3)) {
            return
        } else {
            val pendingEntry = PendingEntry(entry, BookType.Text.Epub3)
            this@BookLoadingController.pendingEntry = pendingEntry
            openingEntry = pendingEntry
        }

        if (entry.epub3LoadingState == null) {
            entry.startLoadingEpub3(metadataForType)
        } else {
            startOpeningBookIfPending(
                entry,
                metadataForType,
                BookType.Text.Epub3,
                activity,
            )
        }
    }

    /**
     * Acts only when every guard passes: an activity exists, the entry and type match
     * pendingEntry, no prompt is showing for them, and the format is presentable. For example,
     * after openEpub(E), a call with (E, Epub3) returns at the pending check.
     */
    fun startOpeningBookIfPending(
        bookLibraryEntry: BookLibraryEntry,
        metadata: Metadata,
        type: BookType,
        activity: Activity?,
    ) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }
        RichieErrorReporting.addBreadcrumb("Book guid: ${bookLibraryEntry.guid}")
        if (!matches(pendingEntry, bookLibraryEntry, type)) return
        if (matches(promptedPendingEntry, bookLibraryEntry, type)) return // prompt is already shown for the entry
        if (!isPresentable(bookLibraryEntry, type)) return

        when (type) {
            is BookType.Audio -> {
                // The audiobook metadata is refreshed before looking for an existing player.
                bookLibraryEntry.updateAudiobook(metadata)

                val playableAudiobook = bookLibraryEntry.existingAudiobookPlayer()
                val playbackMetadata = PlaybackMetadata.from(metadata)
                // Full playback metadata combined with an already created player is the case that
                // can skip the start-position dialog.
                val isFullyAvailableForPlaybackWithoutPrompt = playableAudiobook != null && playbackMetadata is PlaybackMetadata.Full

                // Music entries also skip the dialog, whether or not a player exists.
                if (isFullyAvailableForPlaybackWithoutPrompt || bookLibraryEntry.isMusic) {
                    // Full audiobooks with an existing player and audio playlists don't need to display start position choice dialog.
                    val listeningPosition = pendingEntry?.audiobookStartPosition

                    // An existing player is opened directly. This skips the token fetch, the
                    // access check and the BookOpening callbacks, and both guards are cleared at
                    // once.
                    if (playableAudiobook != null) {
                        pendingEntry = null
                        openingEntry = null

                        openAudiobookPlayer(bookLibraryEntry, activity, listeningPosition, metadata)
                        startPlaybackForExistingPlayer(playableAudiobook, listeningPosition)
                    } else {
                        continueOpening(bookLibraryEntry, metadata, type, activity, listeningPosition)
                    }
                } else {
                    // Every other audiobook lets the listening-position logic decide between
                    // prompting and opening, using the requested start position.
                    checkAudiobookPositionAndOpen(bookLibraryEntry, metadata, playbackMetadata, activity, type, pendingEntry?.audiobookStartPosition)
                }
            }

            is BookType.Text.Edition -> continueOpening(bookLibraryEntry, metadata, type, activity, null)

            is BookType.Text -> continueOpening(bookLibraryEntry, metadata, type, activity, null)
        }
    }

    /**
     * Clears only openingEntry, so the same book can be opened again. pendingEntry is left as it
     * was.
     */
    fun stopLoading(bookLibraryEntry: BookLibraryEntry) {
        openingEntry = null
        bookLibraryEntry.stopLoading()
    }

    /**
     * The behavior is resolved asynchronously. Opening continues with either the position picked
     * in the dialog or the position chosen by the controller.
     */
    private fun checkAudiobookPositionAndOpen(
        bookLibraryEntry: BookLibraryEntry,
        metadata: Metadata,
        playbackMetadata: PlaybackMetadata,
        activity: Activity,
        type: BookType,
        audiobookStartPosition: Position?,
    ) {
        listeningPositionController.listeningBehaviorForBookLibraryEntry(bookLibraryEntry, playbackMetadata, audiobookStartPosition)
            .subscribeBy { behavior ->
                when (behavior) {
                    is ListeningBehaviorPromptForPositionChoice -> {
                        // The guard is set before the alert is built. doFinally resets it however
                        // the alert ends, and the first handler clears openingEntry so the book
                        // can be opened again.
                        promptedPendingEntry = pendingEntry
                        SyncedAudioPositionAlertFactory.alertForPositionChoice(behavior.prompt, activity)
                            .doFinally { promptedPendingEntry = null }
                            .subscribeBy({ openingEntry = null }) { position ->
                                continueOpening(bookLibraryEntry, metadata, type, activity, position)
                            }
                    }

                    is ListeningBehaviorShowPlayer -> continueOpening(bookLibraryEntry, metadata, type, activity, behavior.position)
                }
            }
    }

    /**
     * Clears pendingEntry before the asynchronous work, so later startOpeningBookIfPending calls
     * do nothing. openingEntry stays set until the host decides.
     */
    private fun continueOpening(
        bookLibraryEntry: BookLibraryEntry,
        metadata: Metadata,
        type: BookType,
        activity: Activity,
        listeningPosition: Position?,
    ) {
        pendingEntry = null

        // The token's value, which may be empty for free books, goes to the access check. The
        // resulting policy becomes the host's decision input.
        tokenForMetadata(metadata)
            .flatMap { bookOpeningAccessCheck.checkAccess(metadata, it.value) }
            .subscribeBy { bookOpeningAccess ->
                openBookIfAllowedByHost(Book.fromMetadata(metadata), metadata, type, bookLibraryEntry, activity, bookOpeningAccess, listeningPosition)
            }
    }

    /**
     * Runs for each event of a registered entry before the event is republished on loadingEvents.
     */
    private fun handleLoadingEvent(
        metadata: Metadata,
        loadingEvent: BookLibraryEntry.LoadingEvent,
    ) {
        when (loadingEvent) {
            is BookLibraryEntry.LoadingEvent.LoadWillStart -> {
                // Books are added to the reading list only when a token is already present.
                if (tokenProvider.hasToken) {
                    readingListController.addToReadingList(metadata.guids())
                }
            }
            is BookLibraryEntry.LoadingEvent.LoadDidStart -> {
                lastAccessedStore.setLastAccessDate(metadata.guids())
                // Only loads tagged with AnalyticsInfo, meaning the load* downloads, produce
                // analytics events.
                val analyticsInfo = loadingEvent.userInfo as? AnalyticsInfo
                analyticsInfo?.let { postEvent("Did start offline book download", loadingEvent.bookLibraryEntry.guid, it.bookMediaType) }
            }
            is BookLibraryEntry.LoadingEvent.LoadCompleted -> {
                val analyticsInfo = loadingEvent.userInfo as? AnalyticsInfo
                analyticsInfo?.let { postEvent("Did finish offline book download", loadingEvent.bookLibraryEntry.guid, it.bookMediaType) }

                // Library listeners are notified only after a load completes.
                bookLibrary.notifyListenersOnLibraryUpdated()
            }
            is BookLibraryEntry.LoadingEvent.LoadStopped, is BookLibraryEntry.LoadingEvent.LoadStartFailed -> {
                // A stopped load or a load that failed to start ends the open attempt, so the book
                // can be opened again.
                openingEntry = null
            }
            is BookLibraryEntry.LoadingEvent.ChangedPresentationState, is BookLibraryEntry.LoadingEvent.DownloadProgress -> Unit
            is BookLibraryEntry.LoadingEvent.LoadFailed -> {
                // Every load failure frees the opening guard. Only missing-metadata failures also
                // send an error report.
                openingEntry = null
                if (loadingEvent.failureReason is FailureReason.MissingMetadata) {
                    RichieErrorReporting.sendErrorReport(
                        "Missing metadata when downloading book",
                        "Info",
                        mapOf("GUID" to loadingEvent.bookLibraryEntry.guid.toString(), "Message" to loadingEvent.failureReason.message),
                    )
                }
            }
        }
    }

    /**
     * Reads the presentation state field for the requested format. A bare BookType.Text fails as
     * in deleteLibraryEntry.
     */
    private fun isPresentable(
        bookLibraryEntry: BookLibraryEntry,
        type: BookType,
    ): Boolean =
        when (type) {
            is BookType.Audio -> bookLibraryEntry.audiobookPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
            is BookType.Text.Epub -> bookLibraryEntry.epubPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
            is BookType.Text.Edition -> bookLibraryEntry.editionPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
            is BookType.Text.Epub3 -> bookLibraryEntry.epub3PresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
            is BookType.Text -> error("Should have been handled by specific handler")
        }

    /**
     * Returns null when the metadata has no variant for the type or the library cannot create an
     * entry. Otherwise it subscribes to the entry's events at most once per guid, unless
     * skipRegistration is set.
     */
    private fun libraryEntry(
        metadata: Metadata,
        type: BookType,
        skipRegistration: Boolean = false,
    ): BookLibraryEntry? {
        val typeMetadata = metadataForType(metadata, type) ?: return null
        return bookLibrary.getOrCreateLibraryEntry(typeMetadata)?.let { entry ->
            val alreadyKnownEntry = knownLibraryEntries[metadata.guid]
            if (!skipRegistration && alreadyKnownEntry == null) {
                entry.loadingEvents
                    .onEach {
                        handleLoadingEvent(metadata, it)
                        // The buffer configuration keeps this emit from suspending the collecting
                        // coroutine.
                        loadingEventPublisher.emit(it)
                    }
                    .launchIn(Scopes.main)

                knownLibraryEntries[metadata.guid] = entry
            }
            entry
        }
    }

    /**
     * A null pending entry never matches, because the library entry is non-null and is compared
     * against null.
     */
    private fun matches(
        pendingEntry: PendingEntry?,
        bookLibraryEntry: BookLibraryEntry,
        type: BookType,
    ): Boolean = bookLibraryEntry == pendingEntry?.entry && type == pendingEntry?.type

    /**
     * When no intent is available, nothing starts and onSuccess is not called.
     */
    private fun openAudiobookPlayer(
        bookLibraryEntry: BookLibraryEntry,
        activity: Activity,
        listeningPosition: Position?,
        metadata: Metadata,
        onSuccess: (() -> Unit)? = null,
    ) {
        val openingIntent = bookLibraryEntry.audiobookIntent(activity, listeningPosition, metadata)
        if (openingIntent != null) {
            activity.startActivity(openingIntent)
            onSuccess?.invoke()
        }
    }

    /**
     * The host's callback decides. A denial clears openingEntry and stops, and an allowal opens
     * the book in its format-specific way.
     */
    private fun openBookIfAllowedByHost(
        book: Book,
        metadata: Metadata,
        type: BookType,
        bookLibraryEntry: BookLibraryEntry,
        activity: Activity,
        decision: BookOpeningPolicy,
        listeningPosition: Position? = null,
    ) {
        bookOpening.onWillOpenBook(book, decision) { permission ->
            if (permission == BookOpeningPolicy.DENY) {
                Log.debug { "Book opening denied, reason: ${permission.denialReason}" }
                openingEntry = null
                return@onWillOpenBook
            }
            Log.debug { "Book opening allowed." }
            when (type) {
                is BookType.Text.Epub -> {
                    bookLibraryEntry.epubIntent(activity)?.let { openingIntent ->
                        lastAccessedStore.setLastAccessDate(metadata.guids())
                        activity.startActivity(openingIntent)
                        bookOpening.onDidOpenBook(book, type)
                    }
                }

                is BookType.Audio -> {
                    // The player is read before openAudiobookPlayer. With an existing player and
                    // per-track metadata, playback is started here, because the full-metadata case
                    // was handled in startOpeningBookIfPending.
                    val playableAudiobook = bookLibraryEntry.existingAudiobookPlayer()
                    openAudiobookPlayer(bookLibraryEntry, activity, listeningPosition, metadata) {
                        lastAccessedStore.setLastAccessDate(metadata.guids())
                        bookOpening.onDidOpenBook(book, type)
                    }

                    if (playableAudiobook != null && PlaybackMetadata.from(metadata) is PlaybackMetadata.PerTrack) {
                        startPlaybackForExistingPlayer(playableAudiobook, listeningPosition)
                    }
                }

                is BookType.Text.Edition -> {
                    // For editions, the access date and the did-open callbacks are recorded only
                    // when the open reports no error.
                    bookLibraryEntry.openEdition(activity) { openError ->
                        if (openError == null) {
                            editionsEventLogger?.onDidOpenEdition(bookLibraryEntry)
                            lastAccessedStore.setLastAccessDate(metadata.guids())
                            bookOpening.onDidOpenBook(book, type)
                        } else {
                            Log.error { "Could not open edition: $openError" }
                        }
                    }
                }

                is BookType.Text.Epub3 -> {
                    bookLibraryEntry.epub3Intent()?.let { openingIntent ->
                        lastAccessedStore.setLastAccessDate(metadata.guids())
                        activity.startActivity(openingIntent)
                        bookOpening.onDidOpenBook(book, type)
                    }
                }

                is BookType.Text -> {
                    error("Should have been handled by specific handler")
                }
            }

            // Runs for every allowed format, even when no intent was started. Clearing the guard
            // is deferred through postDelayed with a zero delay instead of being done inline.
            postDelayed(0) {
                openingEntry = null
            }
        }
    }

    /**
     * The logger is fetched through get, and the event is dropped when it holds no value.
     */
    private fun postEvent(
        event: String,
        guid: Guid,
        type: BookType,
    ) {
        eventLogger.get {
            it.value?.logEvent(event, guid, type)
        }
    }

    /**
     * A given position seeks there through prepareForPlaybackAtPosition. With no position,
     * togglePlay is called only if the player is not already playing, so a playing book is not
     * toggled.
     */
    private fun startPlaybackForExistingPlayer(
        player: AudiobookPlayer,
        position: Position?,
    ) {
        when {
            position != null -> {
                player.prepareForPlaybackAtPosition(position, true)
            }
            !player.isPlaying -> {
                player.togglePlay()
            }
        }
    }

    /**
     * Freely available books skip the token request and yield an empty Optional. All other books
     * request a token with the book's uuid as the NoToken reason and BOOK_DOWNLOAD as the trigger.
     */
    private fun tokenForMetadata(metadata: Metadata): Single<Optional<String>> =
        when {
            metadata.isFreelyAvailable -> {
                Single.just(Optional<String>(null))
            }
            else -> {
                tokenProvider.token(
                    TokenProvider.RequestReason.NoToken(metadata.guid.uuid),
                    TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD,
                )
            }
        }
}
