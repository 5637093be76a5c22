/*
 * Acts as one front for the epub, audiobook and epub3 libraries and the optional editions library,
 * and keeps a map of BookLibraryEntry objects keyed by Guid. Entries never hold the sub-libraries;
 * they reach them and trigger deletions through entryDelegate, which forwards to this class's
 * private methods. load() fills the map from BookLibraryLoader, then emits on onLibraryUpdated and
 * completes libraryLoaded; until then book() finds only entries added through
 * getOrCreateLibraryEntry. Most creations and deletions end by emitting this instance on
 * onLibraryUpdated, and collectors then read the new state from it.
 */
package fi.selbenix.booklibraryui.library

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryUrlProvider
import fi.selbenix.booklibraryui.BooksEdition
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerAnalyticsEventListener
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.SyncedAudioPositionController
import fi.selbenix.booklibraryui.audiobooks.createAudiobookLibrary
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.Library
import fi.selbenix.booklibraryui.books.LibraryProvider
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.controllers.SyncedReadingPositionProvider
import fi.selbenix.booklibraryui.download.BookDownload
import fi.selbenix.booklibraryui.epub3.Epub3EventListener
import fi.selbenix.booklibraryui.epub3.Epub3Library
import fi.selbenix.booklibraryui.epub3.Epub3Locator
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.CombinedBookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.Editions
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.SingleSubject
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.Json
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * BookLibraryUi's entry point for epub, epub3, audiobook and edition management.
 */
class BookLibrary(
    context: Context,
    adManager: AdManager,
    editionsBooksContext: EditionsBooksContext?,
    urlProvider: BookLibraryUrlProvider,
    tokenProvider: TokenProvider,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    coverInfoProvider: CoverInfoProvider,
    private val localItemStore: LocalItemStore,
    jsonSerialization: Json,
) {
    private val epubLibrary: Library = LibraryProvider.initializeLibrary(context, adManager)

    internal val audiobookLibrary: AudiobookLibrary =
        createAudiobookLibrary(
            context,
            adManager,
            tokenProvider,
            urlProvider,
            downloadFactory = downloadFactory,
            jsonSerialization = jsonSerialization,
        )

    /**
     * Building the library also stores it in Provider.epub3Library, so every construction of
     * BookLibrary sets that holder again.
     */
    private val epub3Library: Epub3Library =
        Epub3Library(
            context, UrlAsyncFactory(downloadQueue), adManager, jsonSerialization
        ).also { Provider.epub3Library.set(it) }

    /**
     * Both editions fields are null when no editions context is given; deleteEdition then
     * completes at once, refreshEditionsFeed does nothing and closeBooks skips the editions
     * reader.
     */
    private val editionsLibrary: Editions? = editionsBooksContext?.editions
    private val editionsInitToken: EditionsInitToken? = editionsBooksContext?.initToken

    /**
     * Holds the subscriptions made by refreshEditionsFeed.
     */
    private val disposeBag: CompositeDisposable = CompositeDisposable()

    /**
     * One shared bundle, handed to every entry through entryDelegate.downloadRequirements().
     */
    private val downloadRequirements: BookDownload.DownloadRequirements =
        BookDownload.DownloadRequirements(
            urlProvider = urlProvider,
            downloadFactory = downloadFactory,
            downloadQueue = downloadQueue,
            tokenProvider = tokenProvider,
            coverInfoProvider = coverInfoProvider
        )

    /**
     * replay = 0 means a new collector sees no earlier updates. One extra buffer slot with
     * DROP_OLDEST lets tryEmit always succeed without suspending; because every emission is this
     * same instance, a dropped event loses only the count of updates, not any data.
     */
    private val onLibraryUpdatedPublisher: MutableSharedFlow<BookLibrary> =
        MutableSharedFlow(
            replay = 0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

    /**
     * Flow that will publish itself every time when some
     * epub/audiobook/editions is added or removed. Interested parties
     * can collect events and make modifications to the library if needed.
     */
    val onLibraryUpdated: SharedFlow<BookLibrary> = onLibraryUpdatedPublisher.asSharedFlow()

    /**
     * Holds library entries representing local and metadata information related to a given Book.
     */
    private var libraryEntries = mutableMapOf<Guid, BookLibraryEntry>()

    /**
     * Each method forwards to the member of the same name, so entries created by the loader and by
     * getOrCreateLibraryEntry share one path into the libraries and the update notification.
     */
    private val entryDelegate: BookLibraryEntry.Delegate =
        object : BookLibraryEntry.Delegate {
            override fun audiobook(guid: Guid): Audiobook? = this@BookLibrary.audiobook(guid)
            override fun epub(guid: Guid): Book? = this@BookLibrary.epub(guid)
            override fun editions(): Editions? = this@BookLibrary.editionsLibrary
            override fun epub3Library(): Epub3Library = this@BookLibrary.epub3Library
            override fun downloadRequirements(): BookDownload.DownloadRequirements =
                this@BookLibrary.downloadRequirements

            override fun deleteAudiobook(guid: Guid) = this@BookLibrary.deleteAudiobook(guid)
            override fun deleteAudiobook(audiobook: Audiobook) = this@BookLibrary.deleteAudiobook(audiobook)
            override fun deleteEpub(guid: Guid) = this@BookLibrary.deleteEpub(guid)
            override fun deleteEpub(epub: Book) = this@BookLibrary.deleteEpub(epub)
            // Entry-driven edition deletes pass deleteForAllUsers = true, so deleteEdition emits
            // the update itself, and the completion is empty.
            override fun deleteEdition(edition: BooksEdition) =
                this@BookLibrary.deleteEdition(edition, true) {}
            override fun deleteEpub3(guid: Guid) = this@BookLibrary.deleteEpub3(guid)
            // Uses the default updateManager = true, so a notification follows; the returned
            // Single is not used.
            override fun delete(guid: Guid) {
                this@BookLibrary.delete(guid)
            }
            override fun existingAudiobookPlayer(audiobook: Audiobook): AudiobookPlayer? =
                this@BookLibrary.existingAudiobookPlayer(audiobook)

            override fun getOrCreateAudiobook(guid: Guid): Audiobook? =
                this@BookLibrary.getOrCreateAudiobook(guid)

            override fun getOrCreateEpub(guid: Guid): Book? = this@BookLibrary.getOrCreateEpub(guid)
        }
    /**
     * The loader gets the same delegate, so loaded entries behave like ones created later in
     * getOrCreateLibraryEntry.
     */
    private val bookLibraryLoader: BookLibraryLoader =
        BookLibraryLoader(
            epubLibrary,
            audiobookLibrary,
            editionsBooksContext,
            epub3Library,
            localItemStore,
            entryDelegate,
        )

    /**
     * Completed once by load(); a SingleSubject keeps that value, so subscribers to libraryLoaded
     * that arrive after loading still receive it.
     */
    private val libraryLoadedSubject: SingleSubject<Unit> = SingleSubject.create()
    internal val libraryLoaded: Single<Unit> = libraryLoadedSubject

    /**
     * Return the playing positions of the given content
     */
    suspend fun audioPosition(guid: Guid): Position? =
        suspendCoroutine { continuation ->
            audiobookLibrary.playingPositionForAudiobook(guid) {
                // suspendCoroutine requires exactly one resume: if the callback never runs the
                // caller stays suspended, and a second call would throw.
                continuation.resume(it)
            }
        }

    /**
     * Same callback-to-suspend bridge as audioPosition, for many guids in one query.
     */
    suspend fun audioPositions(guids: List<Guid>): Map<Guid, Position> =
        suspendCoroutine { continuation ->
            audiobookLibrary.playingPositionsForAudiobook(guids) {
                continuation.resume(it)
            }
        }

    /**
     * Starts all three lookups at once and calls completion only when every one has produced a
     * value. Each result is wrapped in Optional because an RxJava Single cannot emit null; a
     * missing position reaches completion as null.
     */
    internal fun positions(
        guid: Guid,
        completion: (PositionMarker?, Position?, Epub3Locator?) -> Unit
    ) {
        val epubSubject = SingleSubject.create<Optional<PositionMarker>>()
        val audioSubject = SingleSubject.create<Optional<Position>>()

        epubLibrary.readingPositionForBook(guid) { position ->
            epubSubject.onSuccess(Optional(position))
        }

        audiobookLibrary.playingPositionForAudiobook(guid) { position ->
            audioSubject.onSuccess(Optional(position))
        }

        // The epub3 locator store is queried from a coroutine in Scopes.main and exposed as a
        // Single so it can be zipped with the two callback-based sources.
        val epub3PositionSubject = coroutineSingle(Scopes.main) {
            Optional(epub3Library.locatorStore.position(guid))
        }

        // If any of the three sources never succeeds, completion is never called.
        Singles
            .zipToTuple(epubSubject, audioSubject, epub3PositionSubject)
            .subscribeBy { (first, second, third) ->
                completion.invoke(first.value, second.value, third.value)
            }
    }

    /**
     * Batch form of positions(guid); the maps are passed on unwrapped because a map, unlike a
     * single position, is never null.
     */
    internal fun positions(
        guids: List<Guid>,
        completion: (
            Map<Guid, PositionMarker>,
            Map<Guid, Position>,
            Map<Guid, Epub3Locator>
        ) -> Unit
    ) {
        val epubSubject = SingleSubject.create<Map<Guid, PositionMarker>>()
        val audioSubject = SingleSubject.create<Map<Guid, Position>>()

        epubLibrary.readingPositionsForBook(guids) { positions ->
            epubSubject.onSuccess(positions)
        }

        audiobookLibrary.playingPositionsForAudiobook(guids) { positions ->
            audioSubject.onSuccess(positions)
        }

        val epub3PositionsSubject = coroutineSingle(Scopes.main) {
            epub3Library.locatorStore.positions(guids)
        }
        Singles
            .zipToTuple(epubSubject, audioSubject, epub3PositionsSubject)
            .subscribeBy { (first, second, third) ->
                completion.invoke(
                    first,
                    second,
                    third
                )
            }
    }

    /**
     * Does nothing, and emits nothing, when no audiobook exists for the guid.
     */
    private fun deleteAudiobook(guid: Guid) {
        val audiobook = audiobook(guid) ?: return
        deleteAudiobook(audiobook)
    }

    private fun deleteAudiobook(audiobook: Audiobook) {
        audiobookLibrary.deleteAudiobook(audiobook)

        updateLocalContentAndNotify()
    }

    private fun deleteEpub(guid: Guid) {
        val epub = epub(guid) ?: return
        deleteEpub(epub)
    }

    private fun deleteEpub(epub: Book) {
        epubLibrary.deleteBook(epub)

        updateLocalContentAndNotify()
    }

    private fun audiobook(guid: Guid): Audiobook? = audiobookLibrary.audiobook(guid)

    /**
     * Emits an update only when the audiobook library actually returned a new audiobook.
     */
    private fun createAudiobook(guid: Guid): Audiobook? {
        val audiobook: Audiobook? = audiobookLibrary.createAudiobook(guid)

        if (audiobook != null) updateLocalContentAndNotify()

        return audiobook
    }

    /**
     * User has requested a specific book to be deleted.
     *
     * This will remove the epub, the audiobook, the epub3 content and the edition if available.
     *
     * @param guid          Guid of the audio book or epub book that will be removed.
     * @param updateManager Should the library listeners be notified.
     */
    private fun delete(guid: Guid, updateManager: Boolean = true): Single<Unit> {
        // Emits the update, when asked, before completing the Single, so subscribers to the Single
        // run after collectors have been notified.
        fun notifyIfNeededAndUpdateSingle(
            updateManager: Boolean,
            core: BookLibrary,
            single: SingleSubject<Unit>
        ) {
            if (updateManager) {
                core.updateLocalContentAndNotify()
            }
            single.onSuccess(Unit)
        }

        // The epub, audiobook and epub3 content are removed synchronously; only the edition
        // removal below waits on a callback.
        val epub = epub(guid)
        if (epub != null) {
            epubLibrary.deleteBook(epub)
        }

        val audiobook = audiobook(guid)
        if (audiobook != null) {
            audiobookLibrary.deleteAudiobook(audiobook)
        }
        epub3Library.delete(guid)

        val entry: BookLibraryEntry? = libraryEntries[guid]

        val single = SingleSubject.create<Unit>()
        val edition = entry?.edition
        if (edition != null) {
            // deleteForAllUsers = false keeps deleteEdition from emitting, so updateManager alone
            // decides whether this delete notifies, and a batch delete avoids one emission per
            // book.
            deleteEdition(edition, deleteForAllUsers = false) {
                notifyIfNeededAndUpdateSingle(updateManager, this, single)
            }
        } else {
            notifyIfNeededAndUpdateSingle(updateManager, this, single)
        }

        return single
    }

    /**
     * Without an editions library or a downloaded-editions manager, completion runs synchronously;
     * otherwise it runs from the manager's callback after the edition is removed.
     * deleteForAllUsers only decides whether this method emits an update.
     */
    private fun deleteEdition(
        edition: BooksEdition,
        deleteForAllUsers: Boolean,
        completion: () -> Unit
    ) {
        if (editionsLibrary?.downloadedEditionsManager == null) {
            completion.invoke()
            return
        }
        editionsLibrary?.let {
            it.downloadedEditionsManager?.deleteEdition(edition.uuid) {
                Log.debug { "Edition removed for book: $edition" }
                if (deleteForAllUsers) {
                    updateLocalContentAndNotify()
                }
                completion.invoke()
            }
        }
    }

    private fun deleteEpub3(guid: Guid) {
        epub3Library.delete(guid)

        updateLocalContentAndNotify()
    }

    private fun epub(guid: Guid): Book? = epubLibrary.getBook(guid)

    /**
     * Asks for the player only when hasAudiobookPlayer reports one for this audiobook; otherwise
     * returns null.
     */
    private fun existingAudiobookPlayer(audiobook: Audiobook): AudiobookPlayer? =
        if (audiobookLibrary.hasAudiobookPlayer(audiobook)) {
            audiobookLibrary.audiobookPlayer(audiobook)
        } else {
            null
        }

    /**
     * Returns the existing valid audiobook, otherwise (re)creates it.
     */

    private fun getOrCreateAudiobook(guid: Guid): Audiobook? {
        val audiobook = audiobook(guid)

        return if (audiobook != null) {
            if (audiobook.isValid()) {
                audiobook
            } else {
                deleteAudiobook(audiobook)
                createAudiobook(guid)
            }
        } else {
            createAudiobook(guid)
        }
    }

    /**
     * Unlike getOrCreateAudiobook, an existing epub is returned without any validity check.
     */
    private fun getOrCreateEpub(guid: Guid): Book? {
        epub(guid)?.let {
            return it
        }

        val epub = epubLibrary.createBook(guid)
        if (epub != null) {
            updateLocalContentAndNotify()
        }

        return epub
    }

    /**
     * Publishes this library to the collectors of onLibraryUpdated.
     */

    private fun updateLocalContentAndNotify() {
        onLibraryUpdatedPublisher.tryEmit(this)
    }

    internal fun addAudiobookPlayerAnalyticsEventListener(listener: PlayerAnalyticsEventListener) =
        audiobookLibrary.addPlayerAnalyticsEventListener(listener)

    internal fun addAudiobookPlayerEventListener(listener: PlayerEventListener) =
        audiobookLibrary.addPlayerEventListener(listener)

    internal fun addBooksAnalyticsListener(listener: ReaderUiEventListener) =
        epubLibrary.addReadingUiEventListener(listener)

    internal fun addEpub3AnalyticsListener(listener: Epub3EventListener) =
        epub3Library.addAnalyticsEventListener(listener)

    internal fun book(guid: Guid): BookLibraryEntry? = libraryEntries[guid]

    /**
     * Closes whatever is open in each library; the editions reader is closed only when an editions
     * library exists.
     */
    internal fun closeBooks() {
        epubLibrary.closeBookIfOpen()

        audiobookLibrary.closeAudiobookIfOpen()

        editionsLibrary?.closeEditionReader()
    }

    /**
     * Deletes each book with notifications turned off, then emits one update from the callback
     * passed to Singles.all. With an empty collection nothing is deleted and nothing is emitted.
     */
    internal fun delete(bookGuids: Collection<Guid>) {
        val singles =
            bookGuids.map { bookGuid ->
                delete(bookGuid, updateManager = false)
            }

        if (singles.isNotEmpty()) {
            Singles
                .all(singles) {
                    updateLocalContentAndNotify()
                }
        }
    }

    /**
     * Readers are closed first so open content is not deleted while in use.
     */
    internal fun deleteAllBooks() {
        closeBooks()

        // keys is a live view of the map, but delete turns it into a list of Singles before any
        // edition callback runs, and delete(guid) does not change libraryEntries.
        val books = libraryEntries.keys
        delete(books)
    }

    internal val audiobookPlayer: AudiobookPlayer?
        get() = audiobookLibrary.audiobookPlayer

    /**
     * Recomputed on each read by filtering all known audiobooks to those whose disk state is
     * DOWNLOADED.
     */
    internal val downloadedAudiobooks: Collection<Guid>
        get() =
            audiobookLibrary.audiobooks.values
                .filter { it.diskState == Audiobook.DiskState.DOWNLOADED }
                .map { it.guid }

    /**
     * Same filter as downloadedAudiobooks, applied to the epub library's books.
     */
    internal val downloadedEpubs: Collection<Guid>
        get() =
            epubLibrary.books
                .filter { it.diskState == Book.DiskState.DOWNLOADED }
                .map { it.guid }

    /**
     * Returns the library entry for the given metadata. If there is none yet, a local item
     * is saved for the metadata and a new entry is created for it.
     *
     * @param metadata Book Metadata
     */
    internal fun getOrCreateLibraryEntry(metadata: Metadata): BookLibraryEntry {
        // check throws IllegalStateException, so callers must not pass playlist or combined
        // metadata here.
        check(metadata !is PlaylistResponse) { "Playlists are not supported by this class" }
        check(metadata !is CombinedBookMetadata) {
            "Combined book metadata is not supported by this class"
        }

        // An existing entry is returned as is, and no local item is saved again.
        book(metadata.guid)?.let {
            return it
        }

        // editionsId is set only for BookMetadata and secondaryGuid only for PodcastEpisode; for
        // other metadata both are null.
        val localItem =
            LocalItem(
                guid = metadata.guid,
                editionsId = (metadata as? BookMetadata)?.editionsUuid,
                secondaryGuid = (metadata as? PodcastEpisode)?.seriesGuid,
                kind = metadata.kind
            )

        // Saved before the entry is built, so the local store holds the item even if nothing else
        // touches the entry; no onLibraryUpdated event is emitted here.
        localItemStore.save(localItem)

        return BookLibraryEntry(
            delegate = entryDelegate,
            guid = localItem.guid,
            uuid = localItem.editionsId,
            secondaryGuid = localItem.secondaryGuid,
            kind = localItem.kind,
        ).also {
            this.libraryEntries[localItem.guid] = it
        }
    }

    /**
     * Loads the library entries, notifies the listeners and marks the library as loaded.
     */
    internal fun load() {
        bookLibraryLoader
            .load()
            .subscribeBy {
                Log.debug { "Library entries: ${it.size}" }
                // Replaces the whole map, so entries added before loading finished stay only if
                // the loader returns them; if two entries share a guid, associateBy keeps the
                // later one.
                libraryEntries = it.associateBy { entry -> entry.guid }.toMutableMap()
                // Collectors are notified before libraryLoaded completes, so they see the filled
                // map first.
                updateLocalContentAndNotify()
                libraryLoadedSubject.onSuccess(Unit)
            }
    }

    /**
     * Lets callers outside this class force an onLibraryUpdated event without changing anything.
     */
    internal fun notifyListenersOnLibraryUpdated() {
        updateLocalContentAndNotify()
    }

    /**
     * Waits for the editions init token and refreshes the feed only when initialization reports
     * COMPLETED; any other completion value is ignored. Without an editions context, nothing is
     * subscribed.
     */
    internal fun refreshEditionsFeed() {
        this.editionsInitToken?.initCompleted
            ?.subscribeBy { initCompletion: EditionsInitToken.InitCompletion ->
                if (initCompletion == EditionsInitToken.InitCompletion.COMPLETED) {
                    editionsLibrary?.updateFeed {
                        Log.debug { "Editions feed updated" }
                    }
                }
            }
            ?.disposeIn(disposeBag)
    }

    internal fun removeAudiobookPlayerAnalyticsEventListener(listener: PlayerAnalyticsEventListener) =
        audiobookLibrary.removePlayerAnalyticsEventListener(listener)

    internal fun removeAudiobookPlayerEventListener(listener: PlayerEventListener) =
        audiobookLibrary.removePlayerEventListener(listener)

    internal fun removeBooksAnalyticsListener(listener: ReaderUiEventListener) =
        epubLibrary.removeReadingUiEventListener(listener)

    internal fun removeEpub3AnalyticsListener(listener: Epub3EventListener) =
        epub3Library.removeAnalyticsEventListener(listener)

    /**
     * The same attributes, including null, go to all three content libraries; the editions library
     * gets none.
     */
    internal fun setAnalyticsExtraAttributes(extraAttributes: Map<String, Any>?) {
        epubLibrary.setAnalyticsExtraAttributes(extraAttributes)
        audiobookLibrary.setAnalyticsExtraAttributes(extraAttributes)
        epub3Library.setAnalyticsExtraAttributes(extraAttributes)
    }

    /**
     * Only the audiobook library takes this controller.
     */
    internal fun setSyncedAudioPositionController(controller: SyncedAudioPositionController) {
        audiobookLibrary.syncedAudioPositionController = controller
    }

    /**
     * The epub and epub3 libraries share one provider, so synced reading positions come from the
     * same source for both formats.
     */
    internal fun setSyncedReadingPositionProvider(provider: SyncedReadingPositionProvider) {
        epubLibrary.setSyncedReadingPositionProvider(provider)
        epub3Library.syncedReadingPositionProvider = provider
    }
}
