/*
 * Tracks edition downloads started through the editions presenter, keyed by edition id, and
 * publishes their state to the UI over shared flows. download stores a cancelable and an entry,
 * then the presenter's listener callbacks replace or remove that entry, and each change emits a
 * copy of the whole map. A finished download can also emit a request to open the edition, and a
 * failed one emits an error. Map changes happen either on the calling thread or inside main-scope
 * coroutines.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.time.Duration.Companion.seconds

/** A failed download: the edition goes along so the paywall can be offered for it. */
public data class EditionDownloadError(val edition: Edition, val error: Throwable?)

public class EditionsDownloadCoordinator(
    private val editionPresenter: EditionPresenter,
    private val downloadedEditionsManager: DownloadedEditionsManager,
) : DownloadProgressListener {

    /**
     * Each download call sets this to whether no other download was active at that moment, so
     * starting one while others run suppresses the open on completion for all of them.
     */
    private var openEditionAfterDownload: Boolean = false

    /**
     * Entries stay here for three seconds after a download finishes or fails before they are
     * removed.
     */
    private val mutableActiveDownloads = mutableMapOf<UUID, EditionDownloadInformation>()
    public val activeDownloads: MutableMap<UUID, EditionDownloadInformation> get() = mutableActiveDownloads
    private val cancelables = mutableMapOf<UUID, Cancelable>()
    /**
     * With no replay, a collector that subscribes late sees only later snapshots.
     */
    private val mutableActiveDownloadsFlow = MutableSharedFlow<Map<UUID, EditionDownloadInformation>>()
    public val activeDownloadsFlow: SharedFlow<Map<UUID, EditionDownloadInformation>> = mutableActiveDownloadsFlow.asSharedFlow()

    private val mutableOpenEditionRequestFlow = MutableSharedFlow<EditionOpenInformation>()
    public val openEditionRequestFlow: SharedFlow<EditionOpenInformation> = mutableOpenEditionRequestFlow.asSharedFlow()

    private val mutableErrorFlow = MutableSharedFlow<EditionDownloadError>()
    public val errorFlow: SharedFlow<EditionDownloadError> = mutableErrorFlow.asSharedFlow()

    private suspend fun notifyActiveDownloads() {
        // Emits a copy so later map changes do not alter a snapshot already delivered.
        mutableActiveDownloadsFlow.emit(mutableActiveDownloads.toMap())
    }

    /**
     * A non-suspending wrapper for the entries' cancel callbacks, which cannot suspend.
     */
    private fun cancelDownload(edition: Edition) {
        Scopes.main.launch {
            cancel(edition)
        }
    }

    /**
     * Stops the download, then emits a CANCELLED entry with zero progress so observers see the
     * cancellation once, then removes the entry and emits again.
     */
    public suspend fun cancel(edition: Edition) {
        cancelables[edition.id]?.cancel()
        cancelables.remove(edition.id)
        mutableActiveDownloads[edition.id] = EditionDownloadInformation(
            edition,
            0f,
            EditionDownloadState.CANCELLED
        ) {}
        notifyActiveDownloads()
        mutableActiveDownloads.remove(edition.id)
        notifyActiveDownloads()
        // Deletion of the stored edition runs last, with an empty completion callback.
        downloadedEditionsManager.deleteEdition(edition.id) {}
    }

    public fun cancelOpenEditionAfterDownload() {
        openEditionAfterDownload = false
    }

    public fun download(edition: Edition, pageToOpen: Int? = null) {
        // When the presenter returns no cancelable, nothing is recorded and no flow emits.
        val cancelable = editionPresenter.downloadEdition(edition, this) ?: return
        openEditionAfterDownload = mutableActiveDownloads.isEmpty()
        cancelables[edition.id] = cancelable
        // A progress of -1 marks a download with no progress report yet; pageToOpen is stored here
        // and copied into every later entry for this id.
        mutableActiveDownloads[edition.id] = EditionDownloadInformation(
            edition,
            -1f,
            EditionDownloadState.DOWNLOADING,
            pageToOpen
        ) {
            cancelDownload(edition)
        }
        // download does not suspend, so the emit runs in a main-scope coroutine.
        Scopes.main.launch { notifyActiveDownloads() }
    }

    override fun editionDidDownload(edition: Edition) {
        Scopes.main.launchWithOuterScope {
            Log.debug("Edition download completed: ${edition.title}")

            // The finished entry stays visible for three seconds before it is removed.
            delay(3.seconds)
            // The page asked for when the download started goes along with the open request.
            val pageToOpen = mutableActiveDownloads.remove(edition.id)?.pageToOpen
            notifyActiveDownloads()

            // Removal and notification still happen when no open is wanted.
            if (!openEditionAfterDownload) {
                return@launchWithOuterScope
            }

            withContext(Dispatchers.Default) {
                // Ask the UI to open the downloaded edition
                mutableOpenEditionRequestFlow.emit(EditionOpenInformation(edition, pageToOpen))
            }
        }
    }

    /**
     * Shares the three-second delay and the removal with completion, then emits the error.
     */
    private fun downloadFailed(edition: Edition, error: Throwable?) {
        Scopes.main.launch {
            Log.debug("Edition failed download: ${edition.title} - ${error?.message}")

            delay(3.seconds)

            mutableActiveDownloads.remove(edition.id)
            notifyActiveDownloads()
            mutableErrorFlow.emit(EditionDownloadError(edition, error))
        }
    }

    override fun editionDidFailDownload(edition: Edition, error: Throwable?) {
        downloadFailed(edition, error)
    }

    override fun editionDownloadProgress(
        edition: Edition,
        progress: Float,
        preparing: Boolean,
        uncompressedBytesWritten: Long,
        uncompressedBytesExpected: Long,
    ) {
        // Rebuilds the entry on every report and carries pageToOpen over; while preparing, the
        // state switches and the cancel action does nothing.
        mutableActiveDownloads[edition.id] = EditionDownloadInformation(
            edition,
            progress,
            if (preparing) EditionDownloadState.PREPARING_FOR_PRESENTATION else EditionDownloadState.DOWNLOADING,
            mutableActiveDownloads[edition.id]?.pageToOpen,
            if (preparing) {
                // Cancel does nothing while preparing for presentation.
                {}
            } else {
                {
                    cancelDownload(edition)
                }
            }
        )
        Log.debug("Updating download information from download: $progress")
        Scopes.main.launch { notifyActiveDownloads() }
    }

    /**
     * Cleanup is done in cancel, so this callback does nothing.
     */
    override fun editionDownloadCanceled(edition: Edition) {
    }

    override fun editionWillStartDownload(edition: Edition) {
        // Resets progress to 0 and keeps pageToOpen from the entry that download created; with no
        // entry, pageToOpen is null.
        mutableActiveDownloads[edition.id] = EditionDownloadInformation(
            edition,
            0f,
            EditionDownloadState.DOWNLOADING,
            mutableActiveDownloads[edition.id]?.pageToOpen
        ) {
            cancelDownload(edition)
        }
        Scopes.main.launch { notifyActiveDownloads() }
    }
}
