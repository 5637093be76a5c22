/*
 * Keeps an on-device library of EPUB 3 books keyed by Guid: it scans stored files into memory,
 * downloads new books through a temporary file that is renamed into place, and keeps per-book
 * decryption keys in encrypted preferences for the Readium bridge. The maps epubs and epubStates
 * are the shared state. loadLibrary fills them from disk, and download suspends until the load
 * state reaches Loaded, so loadLibrary must run first. Download progress and results reach callers
 * as events on a shared flow held by the returned session. Analytics listeners are routed through
 * one multi-listener, which is created with a billing logger already attached.
 */
package fi.selbenix.booklibraryui.epub3

import android.content.Context
import android.content.Intent

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.controllers.SyncedReadingPositionProvider
import fi.selbenix.booklibraryui.utils.createEncryptedPrefs
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.AsyncDownloadEvent
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.extensions.prefix
import fi.selbenix.common.rx.UrlDownloadRequest

import java.io.File
import java.net.URL

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first

import kotlinx.serialization.json.Json

class Epub3Library(
    context: Context,
    private val downloadFactory: UrlAsyncFactory,
    adManager: AdManager,
    private val jsonSerialization: Json,
) {
    var syncedReadingPositionProvider: SyncedReadingPositionProvider? = null

    private val context = context
    internal val forwardingEventListener = Epub3EventMultiListener().also {
        it.addListener(BillingAnalyticsLogger(adManager))
    }

    /**
     * Resulting layout is filesDir/richie-epub3-v1/books/<first char>/<guid>, with temporary
     * downloads kept in a sibling directory; all directories are created eagerly at construction.
     */
    private val baseDirectory = File(context.filesDir, "richie-epub3-v1").also { it.mkdirs() }
    private val contentDirectory = File(baseDirectory, "books").also { it.mkdirs() }
    private val downloadDirectory = File(baseDirectory, "downloads").also { it.mkdirs() }

    /**
     * Returns the internal mutable map itself as a read-only view, so later downloads and deletes
     * show through to callers.
     */
    val books: Map<Guid, Epub3>
        get() = epubs

    internal val epubs = mutableMapOf<Guid, Epub3>()
    internal val epubStates = mutableMapOf<Guid, Epub3DownloadState>()

    /**
     * When this is null, readiumRequirements returns null and prepareForPresentation returns
     * false.
     */
    private val readiumBridge = if (isEpub3LibraryAvailable()) {
        ReadiumBridge(context)
    } else {
        null
    }

    private val libraryLoadState = MutableStateFlow<LibraryLoadState>(LibraryLoadState.NotLoaded)
    private val keyStore = context.createEncryptedPrefs("epub3_key_store")
    val locatorStore = Epub3LocatorStore(File(baseDirectory, "locations"))

    private fun drmStoreKey(guid: Guid) = "epub3_drm_keys $guid"

    /**
     * Yields null both when no entry is stored and when the stored JSON fails to decode; decode
     * errors are logged, not thrown.
     */
    private fun drmKeys(guid: Guid): Epub3DrmKeys? {
        return keyStore.getString(drmStoreKey(guid), null)?.let {
            try {
                jsonSerialization.decodeFromString(Epub3DrmKeys.serializer(), it)
            } catch (t: Throwable) {
                Log.warn(t)
                null
            }
        }
    }

    internal fun saveKeys(guid: Guid, keys: Epub3DrmKeys) {
        val encoded = jsonSerialization.encodeToString(Epub3DrmKeys.serializer(), keys)
        // apply() commits the write asynchronously.
        keyStore.edit().putString(drmStoreKey(guid), encoded).apply()
    }

    private fun epub3File(guid: Guid): File {
        // Shards books by the first character of the Guid string, e.g. a guid string starting with
        // "ab" lands in books/a/. loadLibrary accepts only one-character directory names, matching
        // this scheme.
        val prefix = File(contentDirectory, guid.toString().prefix(1)).let {
            if (!it.exists()) {
                it.mkdirs()
            }
            it
        }
        return File(prefix, guid.toString())
    }

    private fun performDownload(
        guid: Guid,
        url: String,
        token: String?,
        file: File,
        keys: Epub3DrmKeys?,
    ): Epub3DownloadSession {
        // Writing to a separate directory means a partial download never sits at the book path
        // that loadLibrary scans.
        val newFile = File(downloadDirectory, file.name)
        // With the default replay of zero, a collector that subscribes late misses any events
        // emitted before it subscribed.
        val updates: MutableSharedFlow<Epub3DownloadEvent> = MutableSharedFlow()
        val job = Scopes.main.launchWithOuterScope {
            downloadFactory.makeFileFlow(
                UrlDownloadRequest(
                    url = URL(url),
                    headers = token?.let { mapOf("Authorization" to "Bearer $it") },
                    destinationFile = newFile,
                ),
            ).collect { event ->
                when (event) {
                    is AsyncDownloadEvent.Progress -> {
                        updates.emit(
                            Epub3DownloadEvent.Progress(
                                event.downloadedBytes,
                                event.expectedTotalBytes,
                            ),
                        )
                    }

                    is AsyncDownloadEvent.Completed -> {
                        // Accepts 200..399. For example, a 404 marks the book NotDownloaded,
                        // deletes the temp file and emits Failed. return@collect ends handling of
                        // this one event only.
                        if (event.response.statusCode !in 200..399) {
                            epubStates[guid] = Epub3DownloadState.NotDownloaded
                            newFile.delete()
                            updates.emit(
                                Epub3DownloadEvent.Failed(error = Exception("Bad status code")),
                            )
                            return@collect
                        }
                        // renameTo reports failure by returning false rather than throwing.
                        if (!newFile.renameTo(file)) {
                            epubStates[guid] = Epub3DownloadState.NotDownloaded
                            newFile.delete()

                            updates.emit(
                                Epub3DownloadEvent.Failed(
                                    error = Exception("Failed to rename file"),
                                ),
                            )
                            return@collect
                        }
                        epubStates[guid] = Epub3DownloadState.Downloaded
                        val epub3 = Epub3(guid, file)
                        epubs[guid] = epub3
                        // If we downloaded, save keys needed to decode
                        if (keys != null) {
                            saveKeys(guid, keys)
                        }
                        updates.emit(Epub3DownloadEvent.Completed(epub3))
                    }

                    is AsyncDownloadEvent.Failed -> {
                        epubStates[guid] = Epub3DownloadState.NotDownloaded
                        newFile.delete()
                        updates.emit(Epub3DownloadEvent.Failed(error = event.error))
                    }
                }
            }
        }

        // Resets the state only while it is still Downloading; a book already marked Downloaded or
        // NotDownloaded is left as is.
        val onCancel = {
            when (epubStates[guid]) {
                is Epub3DownloadState.Downloading -> {
                    epubStates[guid] = Epub3DownloadState.NotDownloaded
                }

                else -> {
                    // No op.
                }
            }
        }

        return Epub3DownloadSession(updates.asSharedFlow(), job, onCancel)
    }

    /**
     * An unknown guid is reported as NotDownloaded.
     */
    fun downloadState(guid: Guid): Epub3DownloadState {
        return epubStates[guid] ?: Epub3DownloadState.NotDownloaded
    }

    @Suppress("ThrowsCount")
    suspend fun download(
        guid: Guid,
        url: String,
        token: String?,
        keys: Epub3DrmKeys?,
    ): Epub3DownloadSession? {
        // Suspends until loadLibrary emits Loaded; if loading never completes, this waits
        // indefinitely.
        libraryLoadState.first { it is LibraryLoadState.Loaded }
        // Returns no session when the book is Downloading or Downloaded. A NotDownloaded state, as
        // set after a failure, lets the caller retry.
        epubStates[guid]?.let {
            if (it !is Epub3DownloadState.NotDownloaded) {
                Log.warn { "Epub3 (guid: $guid, url: $url) already downloaded or downloading" }
                return null
            }
        }
        if (epubs[guid] != null) {
            return null
        }

        val file = epub3File(guid)
        // Clears any stray file at the target path so the later rename does not collide with it.
        if (file.exists()) {
            file.delete()
        }
        val session = performDownload(guid, url, token, file, keys)
        // Storing the session in the state lets delete cancel this download.
        epubStates[guid] = Epub3DownloadState.Downloading(session)
        return session
    }

    fun delete(guid: Guid) {
        // remove returns the previous state, so a running download is cancelled in the same step
        // that forgets it.
        when (val state = epubStates.remove(guid)) {
            is Epub3DownloadState.Downloading -> {
                state.session.cancel()
            }

            else -> {
                // Do nothing
            }
        }
        epubs.remove(guid)
        readiumBridge?.clearCachedRequirements(guid)
        val file = epub3File(guid)
        if (file.exists()) {
            file.delete()
        }
    }

    fun readiumRequirements(guid: Guid) = readiumBridge?.readiumRequirements(guid)

    fun addAnalyticsEventListener(eventListener: Epub3EventListener) {
        forwardingEventListener.addListener(eventListener)
    }

    fun removeAnalyticsEventListener(eventListener: Epub3EventListener) {
        forwardingEventListener.removeListener(eventListener)
    }

    /**
     * Passing null clears the extra attributes to an empty map.
     */
    fun setAnalyticsExtraAttributes(attributes: Map<String, Any>?) {
        forwardingEventListener.setAnalyticsExtraAttributes(attributes ?: emptyMap())
    }

    sealed interface LibraryLoadState {
        data object NotLoaded : LibraryLoadState
        data object Loading : LibraryLoadState
        data object Loaded : LibraryLoadState
    }

    @Suppress("NestedBlockDepth")
    suspend fun loadLibrary() {
        // These guards make repeated or overlapping calls return without scanning the disk a
        // second time.
        if (libraryLoadState.value is LibraryLoadState.Loaded) {
            Log.warn { "Library is already loaded" }
            return
        }
        if (libraryLoadState.value is LibraryLoadState.Loading) {
            Log.warn { "Library is already loading" }
            return
        }
        libraryLoadState.emit(LibraryLoadState.Loading)
        // Keeps only one-character subdirectories, the shards written by epub3File.
        val dirs = contentDirectory.listFiles { file ->
            if (!file.isDirectory) {
                return@listFiles false
            }
            if (!(file.name.length == 1)) {
                Log.debug { "Unknown file in library directory: ${file.name}" }
                return@listFiles false
            }
            return@listFiles true
        } ?: run {
            Log.warn { "Failed to list library directory" }
            libraryLoadState.emit(LibraryLoadState.NotLoaded)
            return
        }
        dirs.forEach {
            it.listFiles()?.forEach {
                // Entries whose names do not parse as a Guid are skipped.
                val guid = Guid.newGuid(it.name) ?: return@forEach
                // Every parsed file counts as fully downloaded, because only completed downloads
                // are renamed into these shards.
                epubs[guid] = Epub3(guid, it)
                epubStates[guid] = Epub3DownloadState.Downloaded
            }
        }
        Log.debug { "Loaded books: ${epubs.size}" }
        libraryLoadState.emit(LibraryLoadState.Loaded)
    }

    suspend fun prepareForPresentation(guid: Guid): Boolean {
        if (readiumBridge == null) {
            Log.warn { "Readium is not available." }
            return false
        }
        // Returns false for a book not present in the map.
        val file = epubs[guid]?.file ?: return false
        // Passes the stored keys, or null when none are stored or they fail to decode.
        return readiumBridge.preparePublication(guid, file, drmKeys(guid))
    }

    @Suppress("MaxLineLength")
    fun intent(guid: Guid): Intent? {
        // Requires both an entry in the map and the Downloaded state.
        if (epubs[guid] == null || epubStates[guid] !is Epub3DownloadState.Downloaded) {
            return null
        }

        return Intent(
            context,
            Epub3Activity::class.java,
        ).apply {
            // The cast selects the Serializable overload of putExtra.
            this.putExtra("guid", guid as java.io.Serializable)
        }
    }
}
