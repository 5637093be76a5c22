/*
 * Keeps the in-memory set of audiobooks keyed by guid and at most one current player, filling the
 * set from the track store on the file-system executor and merging it in on the main-thread
 * executor. Callers start the load with startLoadingAudiobooksFromDisk and can wait on
 * audiobookLoadingCompleted; createAudiobook refuses to work until that merge has happened. Player
 * events reach registered listeners through one forwarder attached to each player this class
 * creates. Deleting a book tears down its player, loading, stored position and album tracks.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor

class AudiobookLibrary(
    private val audiobooksDirectory: File,
    private val audiobookFactory: AudiobookFactory,
    private val fileSystemExecutor: Executor,
    private val mainThreadExecutor: Executor,
    private val context: Context,
    internal val trackStore: TrackStore,
    private val migrations: Migrations?
) {
    /**
     * The positions file is derived from audiobooksDirectory; the persister gets both executors
     * and serves position lookups and deletions.
     */
    private val playingPositionsFile = FileProvider.playingPositionsFile(audiobooksDirectory)
    internal val playingPositionPersister =
        PlayingPositionPersister(playingPositionsFile, mainThreadExecutor, fileSystemExecutor)

    /**
     * Set before the background work is queued, so a second call to startLoadingAudiobooksFromDisk
     * returns at once instead of loading twice.
     */
    private var hasStartedLoadingBooks = false
    private val books = mutableMapOf<Guid, Audiobook>()
    private val playerAnalyticsEventListeners = PlayerAnalyticsEventMultiListener()
    private val playerAnalyticsEventReceiver = PlayerAnalyticsEventReceiver(
        context,
        mainThreadExecutor,
        playerAnalyticsEventListeners
    )

    var audiobookPlayer: AudiobookPlayer? = null
        private set

    private val playerEventListeners = mutableSetOf<PlayerEventListener>()
    private val playerEventListenerForwarder = object : PlayerEventListener {
        override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
            // Iterating a copy lets a listener add or remove listeners during the callback without
            // a ConcurrentModificationException on the mutable set.
            playerEventListeners.toSet().forEach { it.onPlaybackStateChanged(audiobookPlayer, state) }
        }
    }

    fun addPlayerAnalyticsEventListener(playerAnalyticsEventListener: PlayerAnalyticsEventListener) {
        playerAnalyticsEventListeners.addListener(playerAnalyticsEventListener)
    }

    fun addPlayerEventListener(playerEventListener: PlayerEventListener) {
        playerEventListeners.add(playerEventListener)
    }

    fun audiobook(guid: Guid): Audiobook? =
        books[guid]

    /**
     * Reuses the current player only when it holds the same guid and is not invalidated; position
     * and metadata are then ignored. Otherwise the old player is invalidated and dropped, and
     * metadata must be non-null or check throws IllegalStateException. Example: a player is open
     * for book A and book B is requested, so A's player is invalidated and a new player for B
     * becomes current.
     */
    fun audiobookPlayer(
        audiobook: Audiobook,
        position: Position? = null,
        metadata: PlaybackMetadata? = null
    ): AudiobookPlayer {

        if (audiobookPlayer != null) {
            if (audiobookPlayer?.audiobook?.guid == audiobook.guid && audiobookPlayer?.invalidated != true) {
                Log.debug { "Book hasn't changed, returning existing player" }
                return audiobookPlayer!!
            }

            Log.debug { "Book has changed, invalidating existing player" }
            audiobookPlayer?.invalidate()
            audiobookPlayer = null
        }

        Log.debug { "Creating player for book: ${audiobook.guid}" }
        check(metadata != null)

        return AudiobookPlayer(
            this,
            context,
            audiobook,
            position,
            metadata
        ).also {
            // Each new player gets its own wrapper around the shared forwarder, so
            // playerEventListeners hear events from whichever player is current.
            val forwarder = AudiobookPlayerListener(it, playerEventListenerForwarder)
            it.addListener(forwarder)
            audiobookPlayer = it
        }
    }

    /**
     * Returns the live map typed as read-only, so it reflects later creations and deletions.
     */
    val audiobooks: Map<Guid, Audiobook>
        get() = books

    fun closeAudiobookIfOpen() {
        audiobookPlayer?.invalidate()
        audiobookPlayer = null
    }

    /**
     * An unknown book throws when hard assertions are enabled; otherwise it is logged and nothing
     * is changed. For a known book, the player is closed first if it is playing this book, and the
     * album's tracks are removed last, only when the book has an album.
     */
    fun deleteAudiobook(audiobook: Audiobook) {
        val guid = audiobook.guid
        if (!books.containsKey(guid)) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Trying to delete a book that doesn't exist in this library" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }
        if (audiobookPlayer?.audiobook?.guid == guid) {
            audiobookPlayer?.invalidate()
            audiobookPlayer = null
        }
        if (audiobook.loadingState != null) {
            audiobook.stopLoading(true)
        }
        playingPositionPersister.removePosition(guid)
        audiobook.invalidate()
        books.remove(guid)
        audiobook.album?.let { trackStore.delete(it.guid) }
    }

    fun deleteAudiobook(guid: Guid) {
        audiobook(guid)?.let { deleteAudiobook(it) }
    }

    private val audiobookLoadingCompletedSubject = SingleSubject.create<Unit>()
    val audiobookLoadingCompleted: Single<Unit> = audiobookLoadingCompletedSubject
    /**
     * Becomes true only in the main-thread step, after the loaded books are merged.
     */
    private var hasLoadedBooks = false

    /**
     * Returns null before the disk load has been merged or when the guid is already taken;
     * otherwise stores and returns a factory-made book.
     */
    fun createAudiobook(guid: Guid): Audiobook? {
        // Guard against accidentally overwriting books
        if (hasLoadedBooks == false) {
            Log.error("Cannot create books before books have been loaded from disk")
            return null
        }

        if (audiobook(guid) != null) {
            Log.error("Book with guid '$guid' exists already.")
            return null
        }

        val audiobook = audiobookFactory.newAudiobook(guid)

        books[guid] = audiobook
        return audiobook
    }

    fun hasAudiobookPlayer(audiobook: Audiobook): Boolean {
        val player = audiobookPlayer ?: return false
        // Same test the player reuse path uses, so true here means audiobookPlayer would return
        // the existing player.
        return player.audiobook?.guid == audiobook.guid && player.invalidated != true
    }

    var syncedAudioPositionController: SyncedAudioPositionController? = null

    fun playingPositionForAudiobook(guid: Guid, positionCallback: (position: Position?) -> Unit) {
        // The persister looks positions up by the guid's string form.
        playingPositionPersister.readStoredPosition(guid.toString(), positionCallback)
    }
    fun playingPositionsForAudiobook(guids: List<Guid>, positionsCallback: (positionsMap: Map<Guid, Position> ) -> Unit) {
        playingPositionPersister.readStoredPositions(guids, positionsCallback)
    }

    fun removePlayerAnalyticsEventListener(playerAnalyticsEventListener: PlayerAnalyticsEventListener) {
        playerAnalyticsEventListeners.removeListener(playerAnalyticsEventListener)
    }

    fun removePlayerEventListener(playerEventListener: PlayerEventListener) {
        playerEventListeners.remove(playerEventListener)
    }

    fun setAnalyticsExtraAttributes(extraAttributes: Map<String, Any>?) {
        playerAnalyticsEventListeners.setAnalyticsExtraAttributes(extraAttributes)
    }

    fun startLoadingAudiobooksFromDisk() {
        if (hasStartedLoadingBooks) {
            return
        }
        hasStartedLoadingBooks = true

        // Track guids missing from the store are skipped, and albums for which the factory returns
        // null are dropped. Positions are loaded and the optional cover migration runs before the
        // hand-off to the main thread.
        fileSystemExecutor.execute {
            trackStore.load()
            val albums = trackStore.allAlbums()

            val audiobooks = albums.map {
                audiobookFactory.audiobookFromTracks(
                    it.trackGuids.mapNotNull { guid -> trackStore.track(guid) },
                    it
                )
            }.filterNotNull()

            // Local map that shadows the field; it is merged into this.books below.
            val books = mutableMapOf<Guid, Audiobook>()
            audiobooks.forEach { books[it.guid] = it }

            playingPositionPersister.loadPositions()

            migrations?.migrateGuidCoverFilesToUrlHashCoverFiles(albums)

            mainThreadExecutor.execute {
                hasLoadedBooks = true
                if (this.books.isNotEmpty()) {
                    Log.warn { "Books have been loaded previously" }
                }
                // putAll overwrites any entry with the same guid, so loaded books win over books
                // already present.
                this.books.putAll(books)

                // Completes the Single once; subscribers arriving later receive Unit immediately.
                audiobookLoadingCompletedSubject.onSuccess(Unit)
            }
        }
    }

}
