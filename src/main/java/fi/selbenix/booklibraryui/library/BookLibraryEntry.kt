/*
 * Tracks one library item, keyed by guid, across four formats (epub, epub3, audiobook and edition)
 * and drives their downloads. Each state getter asks the Delegate for the current content object
 * on every read and passes it, with this entry's flags and download handles, to
 * BookLibraryEntryState. A start method first checks what is already on disk, then either emits a
 * result at once or creates a BookDownload with a per-format listener. That listener updates the
 * shared isGetting flag and download handle for its format and turns each callback into a
 * LoadingEvent on loadingEvents. Stop methods cancel the handle and clear the same fields.
 */
package fi.selbenix.booklibraryui.library

import android.content.Context
import android.content.Intent
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.BooksEdition
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackInfo
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackNotAvailable
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.download.BookDownload
import fi.selbenix.booklibraryui.download.Epub3LoadingState
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.epub3.Epub3DownloadState
import fi.selbenix.booklibraryui.epub3.Epub3Library
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Editions
import fi.selbenix.editions.OpenError
import java.util.UUID
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The uuid parameter is not stored; it only seeds edition.
 */
class BookLibraryEntry internal constructor(
    private val delegate: Delegate,
    override val guid: Guid,
    uuid: UUID?,
    val secondaryGuid: Guid?,
    override val kind: MediaKind
) : Item {

    /*

    State

     */

    enum class State {
        /**
         * isOnDisk counts NOT_CREATED and UNDOWNLOADED as absent and the other three states as
         * present.
         */
        NOT_CREATED,
        UNDOWNLOADED,
        PARTIALLY_DOWNLOADED,
        DOWNLOADING,
        DOWNLOADED
    }

    companion object {
        /**
         * A null state gives false; for example, PARTIALLY_DOWNLOADED gives true and UNDOWNLOADED
         * gives false.
         */
        fun isOnDisk(state: State?): Boolean {
            return state != null && state != State.NOT_CREATED && state != State.UNDOWNLOADED
        }
    }

    enum class PresentationState {
        NOT_PRESENTABLE,
        PRESENTABLE
    }

    /*

    Download events

     */

    interface LoadingEvent {
        /**
         * userInfo is whatever the caller passed to the start method, handed back unchanged so
         * collectors can match events to requests; the streaming start and the stop paths pass
         * null.
         */
        val bookLibraryEntry: BookLibraryEntry
        val type: BookType
        val userInfo: Any?

        data class DownloadProgress(
            override val bookLibraryEntry: BookLibraryEntry,
            override val type: BookType,
            override val userInfo: Any?
        ) : LoadingEvent

        /**
         * Emitted when a download finishes, and also at once, with no download, when a start
         * method finds the format already downloaded.
         */
        data class LoadCompleted(
            override val bookLibraryEntry: BookLibraryEntry,
            override val type: BookType,
            override val userInfo: Any?
        ) : LoadingEvent

        data class LoadDidStart(
            override val bookLibraryEntry: BookLibraryEntry,
            override val type: BookType,
            override val userInfo: Any?
        ) : LoadingEvent

        /**
         * The only event that carries extra data: the FailureReason reported by the download
         * listener.
         */
        data class LoadFailed(
            override val bookLibraryEntry: BookLibraryEntry,
            override val type: BookType,
            override val userInfo: Any?,
            val failureReason: FailureReason
        ) : LoadingEvent

        /**
         * Emitted before any BookDownload exists, when the delegate cannot supply the content
         * object or editions are unavailable.
         */
        data class LoadStartFailed(
            override val bookLibraryEntry: BookLibraryEntry,
            override val type: BookType,
            override val userInfo: Any?
        ) : LoadingEvent

        data class LoadStopped(
            override val bookLibraryEntry: BookLibraryEntry,
            override val type: BookType,
            override val userInfo: Any?
        ) : LoadingEvent

        /**
         * Always paired with setting the format's isGetting flag to true.
         */
        data class LoadWillStart(
            override val bookLibraryEntry: BookLibraryEntry,
            override val type: BookType,
            override val userInfo: Any?
        ) : LoadingEvent

        /**
         * For audiobooks it is also emitted right after LoadDidStart if the audiobook is already
         * presentable.
         */
        data class ChangedPresentationState(
            override val bookLibraryEntry: BookLibraryEntry,
            override val type: BookType,
            override val userInfo: Any?
        ) : LoadingEvent
    }

    /**
     * With no replay, only collectors already subscribed see an event; one extra slot with
     * DROP_OLDEST means emit never suspends, and a collector that falls behind loses the older
     * events of a burst, such as earlier progress updates.
     */
    private val loadingEventPublisher = MutableSharedFlow<LoadingEvent>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Read-only view of the publisher, so only this class can emit.
     */
    val loadingEvents: SharedFlow<LoadingEvent> = loadingEventPublisher.asSharedFlow()

    /*

    Delegate

     */

    interface Delegate {
        // Content objects are fetched through the delegate instead of being held here, so each
        // read sees whatever the delegate currently has for the guid.
        fun audiobook(guid: Guid): Audiobook?
        fun editions(): Editions?
        fun epub(guid: Guid): Book?
        fun epub3Library(): Epub3Library
        // Returns null when there is no player for the given audiobook.
        fun existingAudiobookPlayer(audiobook: Audiobook): AudiobookPlayer?
        fun getOrCreateAudiobook(guid: Guid): Audiobook?
        fun getOrCreateEpub(guid: Guid): Book?
        fun deleteEpub(guid: Guid)
        // Object overloads are used by onVersionUpdated to drop a stale copy; the guid overloads
        // back the public delete methods.
        fun deleteEpub(book: Book)
        fun deleteEpub3(guid: Guid)
        fun deleteAudiobook(guid: Guid)
        fun deleteAudiobook(audiobook: Audiobook)
        fun deleteEdition(edition: BooksEdition)
        // Backs delete(), which removes the whole entry rather than one format.
        fun delete(guid: Guid)
        // Fetched anew for every BookDownload created.
        fun downloadRequirements(): BookDownload.DownloadRequirements
    }

    /**
     * Guard for startLoadingAudiobook: while this is non-null, a new audiobook download is
     * refused. It is cleared only through disposeAudiobookDownload, which also disposes the
     * download.
     */
    private var audiobookDownload: BookDownload? = null
    /**
     * True only between onDownloadWillStart and the next listener callback; it is passed into
     * audiobookState.
     */
    private var isGettingAudiobookDownloadInfo = false

    /**
     * Set when an epub3 download starts and cleared on completion, stop or failure.
     * startLoadingEpub3 does not check it, so a second call overwrites it with the new download.
     */
    private var epub3Download: BookDownload? = null
    private var isGettingEpub3DownloadInfo = false

    /**
     * Source of editionLoadingState, so that value becomes null as soon as the download ends.
     */
    private var editionDownload: BookDownload? = null
    private var isGettingEditionDownloadInfo = false

    private var epubDownload: BookDownload? = null
    private var isGettingEpubDownloadInfo = false

    /**
     * Built once from the constructor uuid; when it is null, openEdition reports EDITION_NOT_FOUND
     * and deleteEdition does nothing.
     */
    val edition: BooksEdition? = uuid?.let { BooksEdition(it) }

    /**
     * Re-queried from the delegate on each access, so two reads may differ.
     */
    private val editions: Editions? get() = delegate.editions()

    private val epub: Book? get() = delegate.epub(guid)
    /**
     * Unlike the other lookups, the epub3 library is fetched once at construction and kept.
     */
    private val epub3Library: Epub3Library = delegate.epub3Library()

    private val audiobook: Audiobook? get() = delegate.audiobook(guid)

    /*

    Convenience methods

     */

    val isMusic: Boolean
        get() = when (kind) {
            // Only ALBUM and PLAYLIST count as music.
            MediaKind.ALBUM, MediaKind.PLAYLIST -> true
            else -> false
        }

    /**
     * Each of the four state reads goes back to the delegate, so this can change between calls.
     */
    val isAnythingDownloading: Boolean
        get() {
            return  epubState == State.DOWNLOADING ||
                    audiobookState == State.DOWNLOADING ||
                    editionState == State.DOWNLOADING ||
                    epub3State == State.DOWNLOADING
        }

    /**
     * Unlike isOnDisk, any epub or audiobook state other than NOT_CREATED counts here,
     * UNDOWNLOADED included; epub3 is not checked.
     */
    val isAnythingOnDisk: Boolean
        get() {
            if (epubState != State.NOT_CREATED || audiobookState != State.NOT_CREATED) {
                return true
            }

            // A missing edition, editions or provider makes the chain null, and that compares
            // unequal to true.
            if (edition?.uuid?.let { editions?.downloadedEditionsProvider?.isEditionDownloaded(it) } == true) {
                return true
            }
            return false
        }

    /**
     * Needs a DOWNLOADED epub or audiobook, or a downloaded edition; partial downloads and epub3
     * are not considered.
     */
    val isAnythingFullyDownloaded: Boolean
        get() {
            if (epubState == State.DOWNLOADED || audiobookState == State.DOWNLOADED) {
                return true
            }

            if (edition?.uuid?.let { editions?.downloadedEditionsProvider?.isEditionDownloaded(it) } == true) {
                return true
            }
            return false
        }

    /*

    Editions

     */

    fun openEdition(context: Context, completion: (OpenError?) -> Unit) {
        // A missing editions service and a missing edition both report EDITION_NOT_FOUND.
        val editions = editions ?: run {
            completion(OpenError.EDITION_NOT_FOUND)
            return
        }

        val edition = edition ?: run {
            completion(OpenError.EDITION_NOT_FOUND)
            return
        }

        // Fetches the current edition by uuid, not the locally built BooksEdition, and on success
        // hands completion to the presenter, which reports the result.
        editions.editionProvider.edition(edition.uuid) { updatedEdition ->
            if (updatedEdition != null) {
                editions.editionPresenter.openEdition(updatedEdition, context, completion)
            } else {
                completion(OpenError.EDITION_NOT_FOUND)
            }
        }
    }

    val editionState: State
        get() {
            // Combines the edition, its download status, the fetching flag and the live download
            // handle into one State.
            return BookLibraryEntryState.editionState(edition, editions, isGettingEditionDownloadInfo, editionDownload)
        }

    val editionPresentationState: PresentationState
        get() {
            return BookLibraryEntryState.editionPresentationState(edition, editions)
        }

    /**
     * Comes from the download handle, so it is null when no edition download is running.
     */
    val editionLoadingState: BooksEdition.LoadingState? get() {
        return editionDownload?.editionLoadingState
    }

    /*

    Epub

     */

    val epubState: State
        get() {
            // Derived from the delegate's current book and the fetching flag; epubDownload is not
            // consulted.
            return BookLibraryEntryState.epubState(epub, isGettingEpubDownloadInfo)
        }

    val epubPresentationState: PresentationState
        get() {
            return BookLibraryEntryState.epubPresentationState(epub)
        }

    /**
     * Read from the book itself rather than from epubDownload.
     */
    val epubLoadingState: fi.selbenix.booklibraryui.books.Book.LoadingState? get() {
        return epub?.loadingState
    }

    /*

    Epub3

     */

    val epub3State: State
        get() {
            // Derived only from guid and the epub3 library; the epub3 fetching flag is not an
            // input.
            return BookLibraryEntryState.epub3State(guid, epub3Library)
        }

    val epub3PresentationState: PresentationState
        get() {
            return BookLibraryEntryState.epub3PresentationState(guid, epub3Library)
        }

    /**
     * Null whenever no epub3 download handle is held.
     */
    val epub3LoadingState: Epub3LoadingState? get() {
        return epub3Download?.epub3LoadingState
    }

    /*

    Audiobook

     */

    val audiobookState: State
        get() {
            return BookLibraryEntryState.audiobookState(audiobook, isGettingAudiobookDownloadInfo)
        }

    val audiobookPresentationState: PresentationState
        get() {
            return BookLibraryEntryState.audiobookPresentationState(audiobook)
        }

    val audiobookLoadingState: Audiobook.LoadingState? get() {
        return audiobook?.loadingState
    }

    /*

    Loading

     */

    fun delete() {
        // Removes the whole entry through the delegate; running downloads are not stopped here.
        delegate.delete(guid)
    }

    /**
     * Stops all four formats; each step does nothing when that format has no download.
     */
    fun stopLoading() {
        stopLoadingEpub()
        stopLoadingAudiobook()
        stopLoadingEdition()
        stopLoadingEpub3()
    }

    /**
     * The audiobook handle is also disposed. If cancel leads to onDownloadStopped, a second
     * dispose does nothing because the field is already null.
     */
    fun stopLoadingAudiobook() {
        isGettingAudiobookDownloadInfo = false
        audiobookDownload?.cancel()
        disposeAudiobookDownload()
    }

    /**
     * Clears the flag and drops the handle so editionState and editionLoadingState no longer see a
     * download.
     */
    fun stopLoadingEdition() {
        isGettingEditionDownloadInfo = false
        editionDownload?.cancel()
        editionDownload = null
    }

    fun stopLoadingEpub() {
        isGettingEpubDownloadInfo = false
        epubDownload?.cancel()
        epubDownload = null
    }

    fun stopLoadingEpub3() {
        isGettingEpub3DownloadInfo = false
        epub3Download?.cancel()
        epub3Download = null
    }

    /**
     * Skips the disk-state check and always asks for a partial download (fullDownload false) with
     * null userInfo.
     */
    fun startLoadingAudiobookForStreaming(metadata: Metadata) {
        val audiobook = delegate.getOrCreateAudiobook(guid)
        if (audiobook == null) {
            notifyOnLoadStartFailed(BookType.Audio, null)
            return
        }

        startLoadingAudiobook(metadata, audiobook, false, null)
    }

    /**
     * Chooses by disk state: CREATED or UNDOWNLOADED start a full download; DOWNLOADED emits
     * LoadCompleted at once; PARTIALLY_DOWNLOADED resumes only if idle, and if loadingState is
     * non-null the call stops the running load instead.
     */
    fun startLoadingAudiobook(metadata: Metadata, userInfo: Any? = null) {
        val audiobook = delegate.getOrCreateAudiobook(guid)
        if (audiobook == null) {
            notifyOnLoadStartFailed(BookType.Audio, userInfo)
            return
        }

        when (audiobook.diskState) {
            Audiobook.DiskState.CREATED, Audiobook.DiskState.UNDOWNLOADED -> {
                startLoadingAudiobook(metadata, audiobook, true, userInfo)
            }
            Audiobook.DiskState.PARTIALLY_DOWNLOADED -> {
                if (audiobook.loadingState == null) {
                    startLoadingAudiobook(metadata, audiobook, true, userInfo)
                } else {
                    audiobook.stopLoading(false)
                }
            }
            Audiobook.DiskState.DOWNLOADED -> {
                notifyOnLoadCompleted(BookType.Audio, userInfo)
            }
        }
    }

    /**
     * Refuses to start while audiobookDownload is set. The handle is stored before startDownload
     * so that, if a callback fires during startDownload, its disposeAudiobookDownload call sees
     * and clears this download.
     */
    private fun startLoadingAudiobook(metadata: Metadata, audiobook: Audiobook, fullDownload: Boolean, userInfo: Any?) {
        if (audiobookDownload != null) {
            Log.debug(LoadingLogMessage())
            return
        }

        val audiobookDownloadListener = object : BookDownload.Listener {
            // Deletes the stale local audiobook and returns a newly created one for the download
            // to use; throws if the delegate cannot create it.
            override fun onVersionUpdated(book: Any): Audiobook {
                isGettingAudiobookDownloadInfo = false
                val audiobookToDelete = book as Audiobook
                delegate.deleteAudiobook(audiobookToDelete)
                return delegate.getOrCreateAudiobook(audiobookToDelete.guid)
                    ?: throw IllegalStateException("could not create audiobook")
            }

            override fun onDownloadWillStart() {
                isGettingAudiobookDownloadInfo = true
                notifyOnLoadWillStart(BookType.Audio, userInfo)
            }

            override fun onDownloadDidStart(book: Any) {
                val audiobook = book as Audiobook
                isGettingAudiobookDownloadInfo = false
                notifyOnLoadDidStart(BookType.Audio, userInfo)

                // Lets collectors react at once when the audiobook can already be presented after
                // start.
                when (audiobook.presentationState) {
                    Audiobook.PresentationState.UNPRESENTABLE -> Unit
                    Audiobook.PresentationState.PRESENTABLE -> notifyOnChangedPresentationState(BookType.Audio, userInfo)
                }
            }

            override fun onDownloadProgress() {
                isGettingAudiobookDownloadInfo = false
                notifyOnDownloadProgress(BookType.Audio, userInfo)
            }

            override fun onDownloadCompleted() {
                isGettingAudiobookDownloadInfo = false
                // The handle is released before the event goes out, so a start triggered by
                // LoadCompleted is not blocked by the guard.
                disposeAudiobookDownload()
                notifyOnLoadCompleted(BookType.Audio, userInfo)
            }

            override fun onDownloadStopped() {
                isGettingAudiobookDownloadInfo = false
                disposeAudiobookDownload()
                notifyOnLoadStopped(BookType.Audio, userInfo)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                isGettingAudiobookDownloadInfo = false
                disposeAudiobookDownload()
                notifyOnLoadFailed(BookType.Audio, userInfo, failureReason)
            }

            override fun onChangedPresentationState() {
                isGettingAudiobookDownloadInfo = false
                notifyOnChangedPresentationState(BookType.Audio, userInfo)
            }
        }

        // The fullDownload flag decides between a full download and a streaming one.
        val newAudiobookDownload = BookDownload(guid, kind, delegate.downloadRequirements(), metadata, audiobook = audiobook, downloadFullAudiobook = fullDownload, listener = audiobookDownloadListener)
        audiobookDownload = newAudiobookDownload

        newAudiobookDownload.startDownload()
    }

    fun startLoadingEpub3(metadata: Metadata, userInfo: Any? = null) {
        // Checks the library using metadata.guid, while the download below is created with this
        // entry's guid.
        if (epub3Library.downloadState(metadata.guid) is Epub3DownloadState.Downloaded) {
            notifyOnLoadCompleted(BookType.Text.Epub3, userInfo)
            return
        }

        val epub3DownloadListener = object : BookDownload.Listener {
            // Unlike epub and audiobook, a version update keeps the same object and deletes
            // nothing.
            override fun onVersionUpdated(book: Any): Any {
                isGettingEpub3DownloadInfo = false
                return book
            }

            override fun onDownloadWillStart() {
                isGettingEpub3DownloadInfo = true
                notifyOnLoadWillStart(BookType.Text.Epub3, userInfo)
            }

            override fun onDownloadDidStart(book: Any) {
                isGettingEpub3DownloadInfo = false
                notifyOnLoadDidStart(BookType.Text.Epub3, userInfo)
            }

            override fun onDownloadProgress() {
                isGettingEpub3DownloadInfo = false
                notifyOnDownloadProgress(BookType.Text.Epub3, userInfo)
            }

            override fun onDownloadCompleted() {
                isGettingEpub3DownloadInfo = false
                epub3Download = null
                notifyOnLoadCompleted(BookType.Text.Epub3, userInfo)
            }

            override fun onDownloadStopped() {
                isGettingEpub3DownloadInfo = false
                epub3Download = null
                notifyOnLoadStopped(BookType.Text.Epub3, userInfo)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                isGettingEpub3DownloadInfo = false
                epub3Download = null
                notifyOnLoadFailed(BookType.Text.Epub3, userInfo, failureReason)
            }

            override fun onChangedPresentationState() {
                isGettingEpub3DownloadInfo = false
                notifyOnChangedPresentationState(BookType.Text.Epub3, userInfo)
            }
        }

        val newEpub3Download = BookDownload(guid, kind, delegate.downloadRequirements(), metadata, epub3Library = epub3Library, listener = epub3DownloadListener)
        epub3Download = newEpub3Download

        newEpub3Download.startDownload()
    }

    /**
     * Mirrors the audiobook decision: UNDOWNLOADED starts a download, PARTIALLY_DOWNLOADED resumes
     * only when idle and otherwise stops the running load, and DOWNLOADED emits LoadCompleted
     * right away.
     */
    fun startLoadingEpub(metadata: Metadata, userInfo: Any? = null) {
        val book = delegate.getOrCreateEpub(guid) ?: run {
            notifyOnLoadStartFailed(BookType.Text.Epub, userInfo)
            return
        }

        when (book.diskState) {
            fi.selbenix.booklibraryui.books.Book.DiskState.UNDOWNLOADED -> {
                startDownloadingEpub(book, metadata, userInfo)
            }
            fi.selbenix.booklibraryui.books.Book.DiskState.PARTIALLY_DOWNLOADED -> {
                if (book.loadingState == null) {
                    startDownloadingEpub(book, metadata, userInfo)
                } else {
                    book.stopLoading()
                }
            }
            fi.selbenix.booklibraryui.books.Book.DiskState.DOWNLOADED -> {
                notifyOnLoadCompleted(BookType.Text.Epub, userInfo)
            }
        }
    }

    /**
     * There is no guard on an existing epubDownload; each call creates and stores a new download.
     */
    private fun startDownloadingEpub(book: Book, metadata: Metadata, userInfo: Any?) {
        val epubDownloadListener = object : BookDownload.Listener {
            // Drops the outdated book and recreates it by this entry's guid; throws when the
            // delegate returns null.
            override fun onVersionUpdated(book: Any): Book {
                isGettingEpubDownloadInfo = false
                val bookToDelete = book as Book
                delegate.deleteEpub(bookToDelete)
                return delegate.getOrCreateEpub(guid) ?: throw IllegalStateException("could not create epub")
            }

            override fun onDownloadWillStart() {
                isGettingEpubDownloadInfo = true
                notifyOnLoadWillStart(BookType.Text.Epub, userInfo)
            }

            override fun onDownloadDidStart(book: Any) {
                isGettingEpubDownloadInfo = false
                notifyOnLoadDidStart(BookType.Text.Epub, userInfo)
            }

            override fun onDownloadProgress() {
                isGettingEpubDownloadInfo = false
                notifyOnDownloadProgress(BookType.Text.Epub, userInfo)
            }

            override fun onDownloadCompleted() {
                isGettingEpubDownloadInfo = false
                epubDownload = null
                notifyOnLoadCompleted(BookType.Text.Epub, userInfo)
            }

            override fun onDownloadStopped() {
                isGettingEpubDownloadInfo = false
                epubDownload = null
                notifyOnLoadStopped(BookType.Text.Epub, userInfo)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                isGettingEpubDownloadInfo = false
                epubDownload = null
                notifyOnLoadFailed(BookType.Text.Epub, userInfo, failureReason)
            }

            override fun onChangedPresentationState() {
                isGettingEpubDownloadInfo = false
                notifyOnChangedPresentationState(BookType.Text.Epub, userInfo)
            }
        }

        // The book is passed positionally; the other formats use named arguments.
        val newEpubDownload = BookDownload(guid, kind, delegate.downloadRequirements(), metadata, book, listener = epubDownloadListener)
        epubDownload = newEpubDownload

        newEpubDownload.startDownload()
    }

    /**
     * Missing editions give LoadStartFailed; a downloaded edition gives LoadCompleted. A null
     * edition still proceeds, with edition = null passed to the BookDownload.
     */
    fun startLoadingEdition(metadata: Metadata, userInfo: Any? = null) {
        val editions = editions ?: run {
            notifyOnLoadStartFailed(BookType.Text.Edition, userInfo)
            return
        }

        if (edition != null && editions.downloadedEditionsProvider.isEditionDownloaded(edition.uuid)) {
            notifyOnLoadCompleted(BookType.Text.Edition, userInfo)
            return
        }

        val editionDownloadListener = object : BookDownload.Listener {
            // Returns the book unchanged; nothing is deleted for editions.
            override fun onVersionUpdated(book: Any): Any {
                isGettingEditionDownloadInfo = false
                return book
            }

            override fun onDownloadWillStart() {
                isGettingEditionDownloadInfo = true
                notifyOnLoadWillStart(BookType.Text.Edition, userInfo)
            }

            override fun onDownloadDidStart(book: Any) {
                isGettingEditionDownloadInfo = false
                notifyOnLoadDidStart(BookType.Text.Edition, userInfo)
            }

            override fun onDownloadProgress() {
                isGettingEditionDownloadInfo = false
                notifyOnDownloadProgress(BookType.Text.Edition, userInfo)
            }

            override fun onDownloadCompleted() {
                isGettingEditionDownloadInfo = false
                editionDownload = null
                notifyOnLoadCompleted(BookType.Text.Edition, userInfo)
            }

            override fun onDownloadStopped() {
                isGettingEditionDownloadInfo = false
                editionDownload = null
                notifyOnLoadStopped(BookType.Text.Edition, userInfo)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                isGettingEditionDownloadInfo = false
                editionDownload = null
                notifyOnLoadFailed(BookType.Text.Edition, userInfo, failureReason)
            }

            override fun onChangedPresentationState() {
                isGettingEditionDownloadInfo = false
                notifyOnChangedPresentationState(BookType.Text.Edition, userInfo)
            }
        }

        val newEditionDownload = BookDownload(guid, kind, delegate.downloadRequirements(), metadata, edition = edition, editions = editions, listener = editionDownloadListener)
        editionDownload = newEditionDownload

        newEditionDownload.startDownload()
    }

    /*

    Deletion

     */

    fun deleteAudiobook() {
        delegate.deleteAudiobook(guid)
    }

    /**
     * Deletes by guid even when no epub object currently exists.
     */
    fun deleteEpub() {
        delegate.deleteEpub(guid)
    }

    fun deleteEpub3() {
        delegate.deleteEpub3(guid)
    }

    fun deleteEdition() {
        // Does nothing when the entry has no edition.
        if (edition != null) {
            delegate.deleteEdition(edition)
        }
    }

    /*

    Getting items

     */

    fun epubIntent(context: Context): Intent? {
        // Null when the delegate has no epub for this guid.
        return epub?.intentForReadingActivity(context)
    }

    fun epub3Intent(): Intent? {
        return epub3Library.intent(guid)
    }

    /**
     * Null when there is no audiobook or the delegate has no player for it.
     */
    fun existingAudiobookPlayer(): AudiobookPlayer? = audiobook?.let {
        delegate.existingAudiobookPlayer(it)
    }

    fun audiobookIntent(context: Context, position: Position? = null, metadata: Metadata? = null): Intent? {
        return audiobook?.intentForPlayerActivity(context, position, metadata)
    }

    fun playbackInfoAtPosition(position: Position) : PositionPlaybackInfo {
        // Falls back to PositionPlaybackNotAvailable when there is no audiobook.
        return audiobook?.playbackInfoAtPosition(position) ?: PositionPlaybackNotAvailable
    }

    /*

    Auxiliary

     */

    fun updateAudiobook(metadata: Metadata) {
        // Does nothing when no audiobook exists yet.
        audiobook?.updateTracksFromMetadata(metadata)
    }

    /*

    Notification

     */

    private fun emit(loadingEvent: LoadingEvent) {
        // Emission is launched in Scopes.main, so notify calls return at once and can be made from
        // the plain listener callbacks; with no subscribers the event is lost.
        Scopes.main.launchWithOuterScope {
            loadingEventPublisher.emit(loadingEvent)
        }
    }

    /**
     * Each notify method wraps this entry, the format and the caller's userInfo into its matching
     * event type.
     */
    private fun notifyOnDownloadProgress(type: BookType, userInfo: Any?) {
        emit(LoadingEvent.DownloadProgress(bookLibraryEntry = this, type = type, userInfo = userInfo))
    }

    private fun notifyOnLoadWillStart(type: BookType, userInfo: Any?) {
        emit(LoadingEvent.LoadWillStart(bookLibraryEntry = this, type = type, userInfo = userInfo))
    }

    private fun notifyOnLoadDidStart(type: BookType, userInfo: Any?) {
        emit(LoadingEvent.LoadDidStart(bookLibraryEntry = this, type = type, userInfo = userInfo))

    }

    private fun notifyOnLoadCompleted(type: BookType, userInfo: Any?) {
        emit(LoadingEvent.LoadCompleted(bookLibraryEntry = this, type = type, userInfo = userInfo))
    }

    private fun notifyOnLoadStopped(type: BookType, userInfo: Any?) {
        emit(LoadingEvent.LoadStopped(bookLibraryEntry = this, type = type, userInfo = userInfo))
    }

    private fun notifyOnLoadFailed(type: BookType, userInfo: Any?, failureReason: FailureReason) {
        emit(LoadingEvent.LoadFailed(bookLibraryEntry = this, type = type, userInfo = userInfo, failureReason = failureReason))
    }

    private fun notifyOnLoadStartFailed(type: BookType, userInfo: Any?) {
        emit(LoadingEvent.LoadStartFailed(bookLibraryEntry = this, type = type, userInfo = userInfo))
    }

    private fun notifyOnChangedPresentationState(type: BookType, userInfo: Any?) {
        emit(LoadingEvent.ChangedPresentationState(bookLibraryEntry = this, type = type, userInfo = userInfo))
    }

    /**
     * Reads every state getter, so each call queries the delegate many times.
     */
    override fun toString(): String {
        return "BookLibraryEntry(guid=${guid}, " +
                "epubState=${epubState}, epubLoadingState=${epubLoadingState}, epubPresentationState=${epubPresentationState}, " +
                "audiobookState=${audiobookState}, audiobookLoadingState=${audiobookLoadingState}, audiobookPresentationState=${audiobookPresentationState}, " +
                "editionState=${editionState}, editionLoadingState=${editionLoadingState}, editionPresentationState=${editionPresentationState}, " +
                "epub3State=${epub3State}, epub3LoadingState=${epub3LoadingState}, epub3PresentationState=${epub3PresentationState}" +
                ")"
    }

    /**
     * Disposes before clearing so the released download is not left live; safe to call twice
     * because the second call finds null.
     */
    private fun disposeAudiobookDownload() {
        audiobookDownload?.dispose()
        audiobookDownload = null
    }

    /**
     * Only the four known formats are checked, and any other type is ignored. For example, Epub
     * DOWNLOADED with Audio PARTIALLY_DOWNLOADED gives false, while an empty collection, or one
     * with no known format, gives true.
     */
    fun isDownloaded(bookTypes: Collection<BookType>): Boolean {
        val bookTypesStates = mutableSetOf<State>()
        if (bookTypes.contains(BookType.Text.Epub)) {
            bookTypesStates.add(epubState)
        }
        if (bookTypes.contains(BookType.Audio)) {
            bookTypesStates.add(audiobookState)
        }
        if (bookTypes.contains(BookType.Text.Edition)) {
            bookTypesStates.add(editionState)
        }
        if (bookTypes.contains(BookType.Text.Epub3)) {
            bookTypesStates.add(epub3State)
        }

        if (bookTypesStates.isEmpty()) {
            return true
        }

        return bookTypesStates.all { it == State.DOWNLOADED }
    }
}
