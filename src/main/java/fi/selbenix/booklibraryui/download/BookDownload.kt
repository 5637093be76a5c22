/*
 * Runs the download of one library item, which may be an EPUB, an audiobook or podcast, a
 * newspaper-style edition, or an EPUB 3 book, and reports its progress through a single Listener.
 * startDownload picks a path by which constructor content is non-null. The EPUB, audiobook and
 * EPUB 3 paths first fetch a DownloadInfo through BookDownloadInfoDownload, and the audiobook path
 * may replace the item when its stored version differs. The download is then driven through the
 * item's own callbacks, Rx events or coroutine flow, which are turned into Listener calls. The
 * shared isCancelled flag makes late info callbacks do nothing once cancel has run, and dispose
 * releases the audiobook event subscription.
 */
package fi.selbenix.booklibraryui.download

import fi.selbenix.booklibraryui.BookLibraryUrlProvider
import fi.selbenix.booklibraryui.BooksEdition
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.ItemMetadata
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.epub3.Epub3DownloadEvent
import fi.selbenix.booklibraryui.epub3.Epub3DownloadSession
import fi.selbenix.booklibraryui.epub3.Epub3DrmKeys
import fi.selbenix.booklibraryui.epub3.Epub3Library
import fi.selbenix.booklibraryui.feed.DownloadInfo
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.Edition
import fi.selbenix.editions.Editions
import io.reactivex.disposables.Disposable
import java.net.URL
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * A single download of one item, which is either an EPUB, an audiobook, an edition or an EPUB 3 book.
 */
class BookDownload(
    private val guid: Guid,
    private val kind: MediaKind,
    private val downloadRequirements: DownloadRequirements,
    private val metadata: Metadata,
    private var epub: Book? = null,
    private var audiobook: Audiobook? = null,
    private var downloadFullAudiobook: Boolean = true,
    private var edition: BooksEdition? = null,
    private var editions: Editions? = null,
    private var epub3Library: Epub3Library? = null,
    private val listener: Listener
) {
    /**
     * Bundles the services each BookDownloadInfoDownload is built from, plus the cover provider
     * used for playlist track covers.
     */
    data class DownloadRequirements(
        val urlProvider: BookLibraryUrlProvider,
        val downloadFactory: UrlDownloadFactory,
        val downloadQueue: IUrlDownloadQueue,
        val tokenProvider: TokenProvider,
        val coverInfoProvider: CoverInfoProvider
    )

    /**
     * Receives every outcome of this download; onDownloadWillStart comes before
     * onDownloadDidStart, and onVersionUpdated must return the replacement item of the same type
     * it was given.
     */
    interface Listener {
        fun onDownloadCompleted()
        fun onDownloadFailed(failureReason: FailureReason)
        fun onDownloadWillStart()
        fun onDownloadDidStart(item: Any)
        fun onDownloadStopped()
        fun onDownloadProgress()
        fun onChangedPresentationState()
        /**
         * Called with the stale Book or Audiobook; its return value is cast to that same type and
         * used in place of the old item.
         */
        fun onVersionUpdated(item: Any): Any?
    }

    /**
     * Progress of an edition download; null when no edition download is running, and replaced by a
     * new value on each progress callback.
     */
    var editionLoadingState: BooksEdition.LoadingState? = null
        private set

    /**
     * Byte progress of an EPUB 3 session; cleared to null when the session completes or fails, or
     * on cancel.
     */
    var epub3LoadingState: Epub3LoadingState? = null
        private set

    /**
     * Subscription to the audiobook's events; it is released only by dispose, not by cancel.
     */
    private var audiobookDisposable: Disposable? = null
    /**
     * Handle of the running edition download, used by cancel and cleared when the edition finishes
     * or fails.
     */
    private var downloadingEdition: Cancelable? = null
    /**
     * Running EPUB 3 session, stored only after the coroutine has obtained it and checked
     * isCancelled.
     */
    private var downloadingEpub3: Epub3DownloadSession? = null
    /**
     * Set by cancel and checked in every info-download callback, so results arriving after
     * cancellation produce no Listener calls.
     */
    private var isCancelled = false

    /**
     * Validates the content combination: an edition only counts when editions is also set, and the
     * check throws IllegalStateException when the xor of the four conditions is false. For
     * example, only epub set gives true and passes, while epub plus epub3Library gives true xor
     * true, which is false, and throws.
     */
    init {
        @Suppress("KotlinConstantConditions")
        check(
            (edition != null && editions != null) xor ((epub != null) xor (audiobook != null)) xor (epub3Library != null)
        )
    }

    /**
     * Entry point of the audiobook path; the metadata kind decides whether a book info request or
     * a podcast info request supplies the DownloadInfo.
     */
    private fun startDownloadingAudiobook(guid: Guid, kind: MediaKind, audiobook: Audiobook, listener: Listener) {
        listener.onDownloadWillStart()

        when (metadata) {
            is BookMetadata -> startDownloadingAudiobookWithInfoDownload(guid, kind, audiobook, listener)
            is PodcastEpisode, is PodcastSeriesMetadata -> startDownloadingPodcast(metadata, guid, audiobook, listener)
            else -> {
                // Metadata that is neither a book nor a podcast has no info source, so the
                // download fails at once after onDownloadWillStart.
                Log.error { "Unknown metadata type" }
                listener.onDownloadFailed(FailureReason.Other)
            }
        }
    }

    /**
     * Requests the download info first; only when it arrives is the book possibly swapped for a
     * newer version and the actual file download started.
     */
    private fun startDownloadingEpub(guid: Guid, kind: MediaKind, epub: Book, listener: Listener) {
        BookDownloadInfoDownload(downloadRequirements).downloadInfoForGuid(
            guid,
            kind,
            metadata.isFreelyAvailable,
            object : BookDownloadInfoDownload.Listener {
                override fun onDownloadCompleted(downloadInfo: DownloadInfo, tokenExpiration: String?) {
                    if (isCancelled) return

                    // Returns a replacement only when the stored version differs from the
                    // server's, otherwise null.
                    val newerBook: Book? = updateEpubIfNeeded(epub, downloadInfo, listener)

                    val theEpub: Book = when {
                        newerBook != null -> {
                            // Stores the replacement so that a later cancel stops the new book
                            // rather than the stale one.
                            this@BookDownload.epub = newerBook
                            newerBook
                        }
                        else -> epub
                    }
                    listener.onDownloadDidStart(theEpub)
                    startDownloadingEpub(theEpub, guid, downloadInfo, listener)
                }

                override fun onDownloadFailed(failureReason: FailureReason) {
                    if (isCancelled) return
                    listener.onDownloadFailed(failureReason)
                }
            })
        // Issued after the info request has been made, not after it has finished.
        listener.onDownloadWillStart()
    }

    /**
     * Needs the URL, key and IV from the info; all three are passed on, so any missing one stops
     * the download before the book's listener is replaced.
     */
    private fun startDownloadingEpub(book: Book, guid: Guid, info: DownloadInfo, listener: Listener) {
        if (info.epubKey == null || info.epubIv == null || info.epubUrl == null) {
            listener.onDownloadFailed(FailureReason.MissingMetadata("Missing key and/or iv"))
            return
        }

        // Maps the book's callbacks onto this download's Listener; disk state changes are only
        // logged.
        book.setListener(object : Book.Listener {
            override fun onChangedLoadingState() {
                Log.verbose { "${book.loadingState}" }
                listener.onDownloadProgress()
            }

            override fun onChangedDiskState() {
                Log.verbose { "${book.diskState}" }
            }

            override fun onChangedPresentationState() {
                Log.verbose { "${book.presentationState}" }
                listener.onChangedPresentationState()
            }

            override fun onSucceededLoading() {
                Log.verbose { "" }
                listener.onDownloadCompleted()
            }

            override fun onFailedLoading(error: Exception) {
                Log.error(error)
                listener.onDownloadFailed(FailureReason.BookDownloadFailed)
            }

            override fun onStoppedLoading() {
                Log.verbose { "" }
                listener.onDownloadStopped()
            }
        })

        // The book's disk state decides the action: a fresh download sends URL, version, key and
        // IV, a partial one resumes with key and IV only, and a finished one reports completion
        // without any network work.
        when(book.diskState) {
            Book.DiskState.UNDOWNLOADED -> book.startDownload(
                info.epubUrl, info.version, info.epubKey, info.epubIv
            )
            Book.DiskState.PARTIALLY_DOWNLOADED -> book.continueDownload(
                info.epubKey, info.epubIv
            )
            Book.DiskState.DOWNLOADED -> {
                Log.warn { "Book $guid already downloaded" }
                listener.onDownloadCompleted()
            }
        }
    }

    /**
     * Second stage of the audiobook path, used by both the book and podcast flows once a
     * DownloadInfo is available.
     */
    private fun startDownloadingAudiobook(
        audiobook: Audiobook,
        guid: Guid,
        info: DownloadInfo,
        tokenExpiration: String?,
        listener: Listener,
    ) {
        val audioItems = info.audioItems
        if (audioItems == null || audioItems.isEmpty()) {
            listener.onDownloadFailed(FailureReason.MissingMetadata("No audio items received"))
            return
        }

        // Builds one ItemMetadata per audio item; items lacking a guid or an audio asset are
        // dropped here and then caught by the size comparison below.
        val itemMetadata = audioItems.mapNotNull { audioItem ->
            val audioItemGuid = audioItem.guid
            val audioItemAudioAsset = audioItem.audioAsset
            if (audioItemGuid == null || audioItemAudioAsset == null) return@mapNotNull null

            ItemMetadata(
                title = audioItem.title, artist = audioItem.artist, guid = audioItemGuid,
                coverImageUrl = coverImageUrl(info, audioItemGuid), audioAsset = audioItemAudioAsset
            )
        }
        // Any dropped item fails the whole download. For example, 5 items received with one
        // missing its asset gives 4 valid items and reports a 4 vs 5 mismatch; with hard
        // assertions enabled it throws instead.
        if (itemMetadata.size != audioItems.size) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            listener.onDownloadFailed(
                FailureReason.MissingMetadata(
                    "Item metadata size mismatch: ${itemMetadata.size} valid items vs ${audioItems.size} received"
                )
            )
            return
        }

        // Books and podcasts credit the author, playlists and albums the artist; a null name
        // becomes an empty string.
        val authorOrArtistName = when(info.kind) {
            MediaKind.BOOK, MediaKind.PODCAST -> info.author
            MediaKind.PLAYLIST, MediaKind.ALBUM -> info.artist
        } ?: ""

        // The subscription is made before metadata creation and the download calls below, so the
        // state events they lead to can be passed on to the Listener.
        audiobookDisposable = audiobook.events.subscribe {
            when(it) {
                is Audiobook.Event.DiskStateChanged -> {
                    Log.verbose { "Disk state changed: ${audiobook.diskState}" }
                }
                is Audiobook.Event.PresentationStateChanged -> {
                    Log.verbose { "Presentation state changed: ${audiobook.presentationState}" }
                    listener.onChangedPresentationState()
                    // In partial mode nothing is downloaded below, so reaching PRESENTABLE is what
                    // counts as completion.
                    if (!downloadFullAudiobook && audiobook.presentationState == Audiobook.PresentationState.PRESENTABLE) {
                        listener.onDownloadCompleted()
                    }
                }
                is Audiobook.Event.LoadingStateChanged -> {
                    Log.verbose { "Loading state changed: ${audiobook.loadingState}" }
                    listener.onDownloadProgress()
                }
                is Audiobook.Event.LoadingSucceeded -> {
                    Log.verbose { "Loading succeeded" }
                    listener.onDownloadCompleted()
                }
                is Audiobook.Event.LoadingFailed -> {
                    Log.error(it.error)
                    listener.onDownloadFailed(FailureReason.BookDownloadFailed)
                }
                is Audiobook.Event.LoadingStopped -> {
                    Log.verbose { "Loading stopped" }
                    listener.onDownloadStopped()
                }
            }
        }

        // A newly created audiobook has no metadata yet; writing it is expected to move the disk
        // state away from CREATED.
        if (audiobook.diskState == Audiobook.DiskState.CREATED) {
            val createdSuccessfully = audiobook.createMetadata(
                metadata = itemMetadata,
                version = info.version,
                title = info.title,
                author = authorOrArtistName,
                coverUrl = info.audioCoverUrl,
                kind = info.trackStoreKind
            )
            if (!createdSuccessfully) {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "Assertion failure!" }
                DebugUtils.printStackTrace(Log.Level.ERROR)
                listener.onDownloadFailed(FailureReason.BookDownloadFailed)
                return
            }
        }

        // If diskState is still CREATED, we somehow failed creating metadata
        if (audiobook.diskState == Audiobook.DiskState.CREATED) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            listener.onDownloadFailed(FailureReason.BookDownloadFailed)
            return
        }

        // In partial mode only the metadata is prepared here; completion then comes from the
        // PRESENTABLE event handled above.
        if (!downloadFullAudiobook) {
            return
        }

        // Same disk-state dispatch as for EPUBs, with the token expiration passed to the start and
        // resume calls.
        when (audiobook.diskState) {
            Audiobook.DiskState.UNDOWNLOADED -> audiobook.startDownload(tokenExpiration)
            Audiobook.DiskState.PARTIALLY_DOWNLOADED -> audiobook.continueDownload(tokenExpiration)
            Audiobook.DiskState.DOWNLOADED -> {
                Log.warn { "Book $guid already downloaded" }
                listener.onDownloadCompleted()
            }
            // Should be unreachable after the check above, and is reported as a failure if it ever
            // happens.
            Audiobook.DiskState.CREATED -> {
                Log.warn { "Expected `UNDOWNLOADED`!" }
                listener.onDownloadFailed(FailureReason.BookDownloadFailed)
            }
        }
    }

    /**
     * Starts the edition download through the presenter and returns its cancel handle, or null if
     * the presenter did not start one.
     */
    private fun downloadEdition(editions: Editions, edition: Edition, listener: Listener): Cancelable? {
        return editions.editionPresenter.downloadEdition(edition, object: DownloadProgressListener {
            override fun editionWillStartDownload(edition: Edition) {
                listener.onDownloadWillStart()
                // Progress is set to -1 until the first progress callback supplies real values.
                editionLoadingState = BooksEdition.LoadingState(-1f, 0, 0, false)
            }

            override fun editionDownloadProgress(edition: Edition, progress: Float, indeterminate: Boolean, bytesDownloaded: Long, expectedSize: Long) {
                editionLoadingState = BooksEdition.LoadingState(
                    progress,
                    bytesDownloaded,
                    expectedSize,
                    indeterminate
                )
                listener.onDownloadProgress()
            }

            override fun editionDidDownload(edition: Edition) {
                // Clearing the handle and state on finish means a later cancel has nothing left to
                // cancel.
                downloadingEdition = null
                editionLoadingState = null
                listener.onDownloadCompleted()
            }

            // Cancellation already clears state inside cancel, so no Listener call is made here.
            override fun editionDownloadCanceled(edition: Edition) {
                // ignore
            }

            override fun editionDidFailDownload(edition: Edition, error: Throwable?) {
                downloadingEdition = null
                editionLoadingState = null
                // The three entitlement exceptions become NoEntitlements; any other error,
                // including null, becomes BookDownloadFailed.
                listener.onDownloadFailed(when (error) {
                    is DownloadInfoException.InvalidEntitlements,
                    is DownloadInfoException.NoEntitlements,
                    is DownloadInfoException.EntitlementsExpired -> FailureReason.NoEntitlements
                    else -> FailureReason.BookDownloadFailed
                })
            }
        })
    }

    /**
     * Downloads an EPUB 3 book inside a main-scope coroutine; DRM keys are sent only when both IV
     * and key are present, otherwise keys is null.
     */
    private fun downloadEpub3(guid: Guid, info: DownloadInfo, library: Epub3Library, listener: Listener) {
        val epub3Url: URL = info.epub3Url ?: run {
            listener.onDownloadFailed(FailureReason.BookDownloadFailed)
            return
        }

        Scopes.main.launchWithOuterScope {
            val epub3Iv = info.epub3Iv
            val epub3Key = info.epub3Key
            val keys = if (epub3Iv != null && epub3Key != null) Epub3DrmKeys(epub3Iv, epub3Key) else null

            // A null session means the library did not start a download, which is reported as a
            // failure.
            val session = library.download(
                guid = guid,
                url = epub3Url.toString(),
                token = null,
                keys = keys
            ) ?: run {
                listener.onDownloadFailed(FailureReason.BookDownloadFailed)
                return@launchWithOuterScope
            }
            // cancel may run while the session is being obtained; at that point downloadingEpub3
            // was not yet set, so the new session has to be cancelled here or it would keep
            // running.
            if (isCancelled) {
                session.cancel()
                return@launchWithOuterScope
            }
            downloadingEpub3 = session

            // Collects session events in this coroutine's scope, mirroring byte progress into
            // epub3LoadingState and clearing the session and state on completion or failure.
            session.events
                .onEach { event ->
                    when (event) {
                        is Epub3DownloadEvent.Progress -> {
                            epub3LoadingState = Epub3LoadingState(
                                event.downloadedBytes,
                                event.expectedTotalBytes
                            )
                            listener.onDownloadProgress()
                        }
                        is Epub3DownloadEvent.Completed -> {
                            downloadingEpub3 = null
                            epub3LoadingState = null
                            listener.onDownloadCompleted()
                        }
                        is Epub3DownloadEvent.Failed -> {
                            downloadingEpub3 = null
                            epub3LoadingState = null
                            listener.onDownloadFailed(FailureReason.BookDownloadFailed)
                        }
                    }
                }
                .launchIn(this)
        }
    }

    /**
     * Chooses a cover per audio item: books get none, podcasts and albums share the collection
     * cover, and playlists look up each track's own cover by guid.
     */
    private fun coverImageUrl(info: DownloadInfo, guid: Guid): URL? = when(info.kind) {
        MediaKind.BOOK -> null
        MediaKind.PODCAST,
        MediaKind.ALBUM -> info.audioCoverUrl
        MediaKind.PLAYLIST -> {
            val coverInfo = downloadRequirements.coverInfoProvider.coverInfoForTrack(guid)
            coverInfo.url
        }
    }

    /**
     * Book audiobooks get their info by guid, and the audiobook may be replaced by a newer version
     * before the download starts.
     */
    private fun startDownloadingAudiobookWithInfoDownload(guid: Guid, kind: MediaKind, audiobook: Audiobook, listener: Listener) {
        BookDownloadInfoDownload(downloadRequirements).downloadInfoForGuid(
            guid,
            kind,
            metadata.isFreelyAvailable,
            object : BookDownloadInfoDownload.Listener {
                override fun onDownloadCompleted(downloadInfo: DownloadInfo, tokenExpiration: String?) {
                    if (isCancelled) return

                    val newerAudiobook: Audiobook? = updateAudiobookIfNeeded(
                        audiobook, downloadInfo, listener
                    )

                    val theAudiobook: Audiobook = when {
                        newerAudiobook != null -> {
                            // Stores the replacement so cancel later stops the current instance.
                            this@BookDownload.audiobook = newerAudiobook
                            newerAudiobook
                        }
                        else -> audiobook
                    }
                    listener.onDownloadDidStart(theAudiobook)

                    startDownloadingAudiobook(theAudiobook, guid, downloadInfo, tokenExpiration, listener)
                }

                override fun onDownloadFailed(failureReason: FailureReason) {
                    if (isCancelled) return
                    listener.onDownloadFailed(failureReason)
                }
            })
    }

    /**
     * Needs the Editions service as well as the edition; without it the download fails with Other.
     */
    private fun startDownloadingEdition(edition: BooksEdition, listener: Listener) {
        val editions = editions
        if (editions == null) {
            listener.onDownloadFailed(FailureReason.Other)
            return
        }

        // Looks the edition up by uuid; when it is not in the feed, the feed is refreshed once and
        // the lookup repeated, and a second miss reaches the null branch below.
        editions.editionProvider?.edition(edition.uuid) { feedEdition ->
            if (feedEdition == null) {
                // The edition isn't in the current feed, so update the feed and look it up again.
                editions.updateFeed {
                    editions.editionProvider?.edition(edition.uuid) { refreshedEdition ->
                        startDownloadingEditionDownload(editions, listener, refreshedEdition)
                    }
                }
            } else {
                startDownloadingEditionDownload(editions, listener, feedEdition)
            }
        }
    }

    /**
     * A null edition, or a presenter that returns no handle, is reported as missing metadata with
     * the same message.
     */
    private fun startDownloadingEditionDownload(
        editions: Editions,
        listener: Listener,
        editionFile: Edition?,
    ) {
        if (editionFile == null) {
            return listener.onDownloadFailed(FailureReason.MissingMetadata("Edition not found or already downloaded"))
        }
        val download = downloadEdition(editions, editionFile, listener)
        // let returns Unit, which is never null, so the failure branch runs only when download is
        // null.
        download?.let { downloadingEdition = download } ?: listener.onDownloadFailed(
            FailureReason.MissingMetadata("Edition not found or already downloaded")
        )
    }

    /**
     * EPUB 3 path; it uses the info only for URL and keys, with no version check.
     */
    private fun startDownloadingEpub3(guid: Guid, kind: MediaKind, library: Epub3Library, listener: Listener) {
        BookDownloadInfoDownload(downloadRequirements).downloadInfoForGuid(
            guid,
            kind,
            metadata.isFreelyAvailable,
            object : BookDownloadInfoDownload.Listener {
                override fun onDownloadCompleted(downloadInfo: DownloadInfo, tokenExpiration: String?) {
                    if (isCancelled) return

                    downloadEpub3(guid, downloadInfo, library, listener)
                }

                override fun onDownloadFailed(failureReason: FailureReason) {
                    if (isCancelled) return
                    listener.onDownloadFailed(failureReason)
                }
            })
        listener.onDownloadWillStart()
    }

    /**
     * Podcasts report onDownloadDidStart before their info is fetched, because no version
     * replacement can happen on this path.
     */
    private fun startDownloadingPodcast(metadata: Metadata, guid: Guid, audiobook: Audiobook, listener: Listener) {
        listener.onDownloadDidStart(audiobook)

        val disposable = BookDownloadInfoDownload(downloadRequirements).downloadInfoForPodcast(metadata)
        // Errors are logged even after cancellation, but the Listener is only told when the
        // download is still active.
        disposable.subscribeBy(onError = {
            Log.error(it)
            if (isCancelled) return@subscribeBy
            listener.onDownloadFailed(FailureReason.Other)
        }, onSuccess = { (downloadInfo, tokenExpiration) ->
            if (isCancelled) return@subscribeBy
            startDownloadingAudiobook(audiobook, guid, downloadInfo, tokenExpiration, listener)
        })
    }

    /**
     * Compares the stored version with the server's. For example, a stored 3 against info.version
     * 4 asks the Listener for a replacement; an equal or absent stored version returns null and
     * keeps the current item.
     */
    private fun updateAudiobookIfNeeded(
        audiobook: Audiobook,
        info: DownloadInfo,
        listener: Listener,
    ): Audiobook? {
        val version = audiobook.version
        if (version != null && version.toInt() != info.version) {
            // Version changed, audiobook was updated
            Log.debug { "Audiobook '${audiobook.guid}' updated, replacing" }
            return listener.onVersionUpdated(audiobook) as Audiobook
        }
        return null
    }

    /**
     * Same version rule as for audiobooks, applied to EPUB books.
     */
    private fun updateEpubIfNeeded(
        book: Book,
        info: DownloadInfo,
        listener: Listener,
    ): Book? {
        val version = book.version
        if (version != null && version.toInt() != info.version) {
            // Version changed, Book was updated
            Log.debug { "Epub '${book.guid}' updated, replacing" }
            return listener.onVersionUpdated(book) as Book
        }
        return null
    }

    /**
     * Stops every path that may be running: the flag silences pending info callbacks, books and
     * audiobooks are stopped only if they have a loading state, and edition and EPUB 3 handles are
     * cancelled and cleared.
     */
    fun cancel() {
        isCancelled = true
        if (epub?.loadingState != null) epub?.stopLoading()
        if (audiobook?.loadingState != null) audiobook?.stopLoading(false)
        downloadingEdition?.cancel()
        downloadingEdition = null
        editionLoadingState = null
        downloadingEpub3?.cancel()
        downloadingEpub3 = null
        epub3LoadingState = null
        // Clearing the library means a later startDownload skips the EPUB 3 path.
        epub3Library = null
    }

    /**
     * Releases the audiobook event subscription; call it when the download is discarded, since
     * cancel leaves the subscription in place.
     */
    fun dispose() {
        audiobookDisposable?.dispose()
    }

    /**
     * Starts downloading whichever content this download was created with.
     */
    fun startDownload() {
        // Each non-null content starts its own path; the init check keeps the combination of set
        // contents restricted.
        epub?.let { startDownloadingEpub(guid, kind, it, listener) }
        audiobook?.let { startDownloadingAudiobook(guid, kind, it, listener) }
        edition?.let { startDownloadingEdition(it, listener) }
        epub3Library?.let { startDownloadingEpub3(guid, kind, it, listener) }
    }
}
