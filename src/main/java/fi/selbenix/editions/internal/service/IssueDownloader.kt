/*
 * Keeps three maps keyed by edition UUID: the LibraryIssue objects, the callers' DownloadCallbacks
 * and any pending download-info request. download registers the callbacks and picks a step from
 * the issue's state. The LibraryIssue then reports back through the LoadDelegate methods, which
 * find the UUID by looking the issue up by identity in the issues map. Success, failure and
 * cancellation all end in finish, which removes the callbacks, reports the outcome and signals
 * idle once no callbacks remain. Decryption keys go into the reader's TarKeyStore when download
 * info arrives and are read back when the issue asks for a data processor.
 */
package fi.selbenix.editions.internal.service

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EventListener
import fi.selbenix.editions.IssueDownloaderConfigProvider
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProvider
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.LibraryIssue
import fi.selbenix.editions.reader.TarKeyStore
import fi.selbenix.editions.reader.loading.CryptorDataProcessor
import fi.selbenix.editions.reader.loading.DataProcessor
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.UUID

/**
 * Downloads editions and opens downloaded ones. A download gets the download info (the
 * entitlement check, which also gives the archive key), then lets a LibraryIssue load the metadata
 * and archive; progress goes out as local broadcasts. Opening prepares the downloaded issue and
 * hands back the reader intent. Runs on the main thread.
 */
internal class IssueDownloader(
    private val context: Context,
    private val storageOption: StorageOption,
    private val configProvider: IssueDownloaderConfigProvider,
    private val eventListener: EventListener,
    private val onIssueDownloadEnded: (UUID, Throwable?) -> Unit,
    private val onDownloadsIdle: () -> Unit,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadInfoProvider: EditionsDownloadInfoProvider,
    private val analyticsEventWriter: AnalyticsEventWriter,
) : LibraryIssue.LoadDelegate {
    /**
     * How a caller of download hears the outcome. onIssueReady gets a reader Intent when the issue
     * was opened, and null when it has only just finished downloading.
     */
    interface DownloadCallbacks {
        fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, e: Throwable?)

        fun onIssueReady(uuid: UUID, intent: Intent?)
    }

    private val broadcastManager = LocalBroadcastManager.getInstance(context)
    /**
     * One LibraryIssue per edition. It stays after a download ends so later calls reuse it, and
     * only deleteIssue removes it.
     */
    private val issues = mutableMapOf<UUID, LibraryIssue>()
    private val callbacks = mutableMapOf<UUID, DownloadCallbacks>()
    /**
     * Pending entitlement requests, kept so that cancel and delete can dispose them before the
     * issue starts loading.
     */
    private val downloadInfoRequests = mutableMapOf<UUID, Disposable>()

    /**
     * Taken from the singleton on each use, not captured at construction.
     */
    private val reader: EditionsReader get() = EditionsReader.getInstance()
    private val tarKeyStore: TarKeyStore get() = reader.tarKeyStore

    /**
     * Opens the edition when it is downloaded, otherwise downloads it (or goes on with an earlier
     * download). The ContentValues carry the catalog's guid and is_available_free.
     */
    fun download(uuid: UUID, values: ContentValues, downloadCallbacks: DownloadCallbacks) {
        // The maps are plain and unsynchronized, so this entry point must run on the main thread.
        Assertions.assertMainThread()
        // A second download of the same UUID replaces the earlier callbacks, and those are then
        // never called.
        callbacks[uuid] = downloadCallbacks
        val directory = onDiskEditionsProvider.issueDirectory(uuid)
        if (directory == null) {
            // Without a storage directory, the download ends at once as a failure.
            finish(uuid, false, IllegalStateException("No storage for editions"))
            return
        }
        // A missing flag counts as not free, so the download-info request goes out with a token.
        val isFree = values.getAsBoolean("is_available_free") ?: false
        withLibraryIssue(uuid, directory) { issue ->
            issue.setLoadDelegate(this)
            // The checks run from the most advanced state down. A prepared issue opens directly,
            // and only an issue with nothing to continue starts a fresh download.
            when {
                issue.isPreparedForPresentation -> issueReady(uuid, issue)
                issue.isReadyToBePreparedForPresentation -> prepare(uuid, issue)
                // A load already under way keeps running, and the callbacks just registered hear
                // its end through the delegate methods.
                issue.isLoading -> eventListener.onEvent(uuid, "already loading")
                issue.isProcessingContinuable -> {
                    broadcast("DOWNLOAD_STARTING", uuid)
                    issue.continueProcessing()
                }
                issue.isDownloadContinuable -> {
                    broadcast("DOWNLOAD_STARTING", uuid)
                    issue.continueDownload()
                }
                else -> startDownload(uuid, issue, values.getAsString("guid") ?: uuid.toString(), isFree)
            }
        }
    }

    fun cancelDownload(uuid: UUID, deleteFiles: Boolean) {
        // A pending entitlement request means the issue has not started loading, so the download
        // ends here as cancelled.
        downloadInfoRequests.remove(uuid)?.let {
            it.dispose()
            broadcast("STOPPED", uuid)
            finish(uuid, true, null)
        }
        // Also cancels a LibraryIssue load. The issue object stays in the map unless its files are
        // deleted.
        issues[uuid]?.cancel()
        if (deleteFiles) {
            // The result of the deletion is ignored here.
            deleteIssue(uuid, reader.adManager) {}
        }
    }

    /**
     * Stops any load of the issue and removes its files, ads container and keys.
     */
    fun deleteIssue(uuid: UUID, adManager: AdManager?, completion: (Boolean) -> Unit) {
        // In-memory state is torn down first on the main thread, and the directory is then removed
        // on the file executor.
        downloadInfoRequests.remove(uuid)?.dispose()
        val issue = issues.remove(uuid)
        if (issue != null) {
            issue.cancel()
            reader.deleteLibraryIssue(issue)
        }
        // A caller still waiting is told the download was cancelled.
        if (callbacks.containsKey(uuid)) {
            broadcast("STOPPED", uuid)
            finish(uuid, true, null)
        }
        // The key is removed along with the files; it is stored under the UUID string.
        tarKeyStore.remove(uuid.toString())
        val directory = onDiskEditionsProvider.issueDirectory(uuid)
        ExecutorPool.fsExecutor.execute {
            // deleted is false when there is no storage directory or nothing is on disk; otherwise
            // it is deleteDirectory's result. The ads container is removed before the directory.
            val deleted = directory != null && directory.exists() && run {
                adManager?.deleteContainer(File(directory, "ads"))
                Helpers.deleteDirectory(directory)
            }
            // completion waits until the on-disk list is reread, so the edition is already gone
            // from the downloaded set when completion runs.
            ExecutorPool.uiExecutor.execute { onDiskEditionsProvider.refresh { completion(deleted) } }
        }
    }

    /**
     * Hands block the issue already in the map, a new issue when there is no state.json, or an
     * issue restored from disk. A loaded or created issue goes into the map before block runs.
     */
    private fun withLibraryIssue(uuid: UUID, directory: File, block: (LibraryIssue) -> Unit) {
        issues[uuid]?.let {
            block(it)
            return
        }
        val identifier = uuid.toString()
        if (!File(directory, "state.json").exists()) {
            block(reader.createLibraryIssue(identifier, directory).also { issues[uuid] = it })
            return
        }
        reader.loadLibraryIssue(identifier, directory, object : EditionsReader.LibraryIssueAdditionListener {
            override fun onLoadedLibraryIssue(editionsReader: EditionsReader, issue: LibraryIssue, basePath: File) {
                issues[uuid] = issue
                block(issue)
            }

            override fun onFailedLoadingLibraryIssue(editionsReader: EditionsReader, identifier: String, basePath: File, cause: Exception) {
                Log.warn("Issue $identifier on disk could not be read, loading it again: $cause")
                // An unreadable saved state falls back to a new issue in the same directory
                // instead of failing.
                block(editionsReader.createLibraryIssue(identifier, directory).also { issues[uuid] = it })
            }
        })
    }

    private fun startDownload(uuid: UUID, issue: LibraryIssue, guid: String, isFree: Boolean) {
        broadcast("DOWNLOAD_STARTING", uuid)
        eventListener.onEvent(uuid, "requesting download info")
        // The request is stored so cancelDownload and deleteIssue can dispose it. Its results come
        // back on the UI executor, so the maps are only touched on the main thread.
        downloadInfoRequests[uuid] = downloadInfoProvider.downloadInfo(guid, isFree)
            .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
            .subscribe({ info ->
                downloadInfoRequests.remove(uuid)
                // The key is stored before startDownload so dataProcessorForLibraryIssue can find
                // it. iv falls back to dataIv, which must then be non-null or this line throws.
                tarKeyStore.put(issue.issueID(), TarKeyStore.Values(info.decryptKey, info.iv ?: info.dataIv!!))
                // A missing variant name becomes "default".
                issue.startDownload(info.archiveUrl, info.metadataUrl, info.archiveVersion, info.metadataVersion, info.variantName ?: DEFAULT_VARIANT, true)
            }, { error ->
                downloadInfoRequests.remove(uuid)
                Log.warn("Download info for $guid failed: $error")
                // The failure is broadcast with the error text before finish reports it to the
                // caller.
                broadcast("ISSUE_OPEN_FAILED", uuid) { putExtra(EXTRA_MESSAGE, error.toString()) }
                finish(uuid, false, error)
            })
    }

    private fun prepare(uuid: UUID, issue: LibraryIssue) {
        issue.startPreparingForPresentation(object : LibraryIssue.PreparationListener {
            // A freshly prepared issue takes the same path as one that was already prepared.
            override fun onLibraryIssuePrepared(sender: LibraryIssue) = issueReady(uuid, sender)

            override fun onLibraryIssuePreparationFailed(sender: LibraryIssue, error: Exception?) {
                finish(uuid, false, error)
            }
        })
    }

    private fun issueReady(uuid: UUID, issue: LibraryIssue) {
        // An IllegalStateException from building the intent becomes a failed finish, not a crash.
        val intent = try {
            issue.intentForReadingActivity(context, analyticsEventWriter)
        } catch (e: IllegalStateException) {
            finish(uuid, false, e)
            return
        }
        callbacks[uuid]?.onIssueReady(uuid, intent)
        finish(uuid, false, null)
    }

    private fun finish(uuid: UUID, cancelled: Boolean, error: Throwable?) {
        // The log text is "cancelled", then "failed: <error>", then "done", in that order of
        // priority.
        eventListener.onEvent(uuid, if (cancelled) "cancelled" else error?.let { "failed: $it" } ?: "done")
        // remove makes each registration fire only once; a second finish for the same UUID finds
        // nothing to call.
        callbacks.remove(uuid)?.onDownloadProcessFinished(uuid, cancelled, error)
        onIssueDownloadEnded(uuid, error)
        // Idle is signalled whenever the callbacks map ends up empty, even after a finish for a
        // UUID that had no callbacks.
        if (callbacks.isEmpty()) {
            onDownloadsIdle()
        }
    }

    /**
     * Linear identity lookup. An issue this downloader no longer holds, such as after deleteIssue,
     * gives null, so delegate calls for it are ignored.
     */
    private fun uuidOf(issue: LibraryIssue): UUID? = issues.entries.firstOrNull { it.value === issue }?.key

    /**
     * Every action is prefixed with IssueDownloader-Action-, and every broadcast carries the UUID
     * string as IssueDownloader-Extra-UUID; extras adds data specific to each action.
     */
    private fun broadcast(action: String, uuid: UUID, extras: Intent.() -> Unit = {}) {
        broadcastManager.sendBroadcast(
            Intent("IssueDownloader-Action-$action").putExtra("IssueDownloader-Extra-UUID", uuid.toString()).apply(extras),
        )
    }

    /**
     * The TarKeyStore key for the issue. When the issue is not in the map, it falls back to the
     * name of the issue's base directory.
     */
    private fun LibraryIssue.issueID(): String = uuidOf(this)?.toString() ?: basePath.name

    override fun libraryIssueStartedDownload(sender: LibraryIssue) {
        uuidOf(sender)?.let { eventListener.onEvent(it, "download started") }
    }

    override fun libraryIssueResumedDownload(sender: LibraryIssue) {
        uuidOf(sender)?.let { eventListener.onEvent(it, "download resumed") }
    }

    override fun libraryIssueReceivedRequiredArchiveDownloadSize(sender: LibraryIssue, requiredArchiveDownloadSize: Long) = Unit

    override fun libraryIssueReceivedResponse(sender: LibraryIssue, resumed: Boolean, requiredBytes: Long) = Unit

    override fun libraryIssueDownloadProgressed(sender: LibraryIssue, downloadedBytes: Long, totalBytes: Long) {
        val uuid = uuidOf(sender) ?: return
        // Percent is truncated: 1500 of 4000 bytes gives 37. An unknown or zero total, or negative
        // downloaded bytes, gives 0.
        val percent = if (totalBytes > 0 && downloadedBytes >= 0) (downloadedBytes * 100 / totalBytes).toInt() else 0
        broadcast("DOWNLOAD_PROGRESS_CHANGE", uuid) {
            putExtra("IssueDownloader-Extra-PROGRESS", percent)
            // Byte counts go out as floats, so very large sizes lose precision.
            putExtra("IssueDownloader-Extra-PROGRESS_DOWNLOADED_BYTES", downloadedBytes.toFloat())
            putExtra("IssueDownloader-Extra-PROGRESS_EXPECTED_BYTES", totalBytes.toFloat())
        }
    }

    override fun libraryIssueDownloadCompleted(sender: LibraryIssue) {
        uuidOf(sender)?.let { broadcast("DOWNLOAD_COMPLETED", it) }
    }

    override fun libraryIssueReadyForPresentationPreparation(sender: LibraryIssue) = Unit

    override fun libraryIssueFinishedProcessing(sender: LibraryIssue) = Unit

    /**
     * Issues missing from the map are ignored; otherwise the cancelled download ends once through
     * finish.
     */
    override fun libraryIssueLoadCancelled(sender: LibraryIssue) {
        val uuid = uuidOf(sender) ?: return
        broadcast("STOPPED", uuid)
        finish(uuid, true, null)
    }

    override fun libraryIssueLoadFailed(sender: LibraryIssue, error: Exception?) {
        val uuid = uuidOf(sender) ?: return
        broadcast("ISSUE_OPEN_FAILED", uuid) { putExtra(EXTRA_MESSAGE, error?.toString()) }
        finish(uuid, false, error)
    }

    /**
     * The issue is on disk in full: it is marked downloaded, then the listeners hear of it.
     */
    override fun libraryIssueLoadSucceeded(sender: LibraryIssue) {
        val uuid = uuidOf(sender) ?: return
        // OnDiskEditionsProvider checks for this marker file to count the edition as downloaded.
        val marker = File(sender.basePath, LibraryIssue.IS_READY_FOR_PREPARATION_FILE_NAME)
        ExecutorPool.fsExecutor.execute {
            // Creating the marker is file I/O, so it runs on the file executor. A failure to
            // create it is only logged, and the download still reports success.
            if (!marker.exists() && !marker.createNewFile()) {
                Log.error("Could not mark $uuid as downloaded")
            }
            // Work moves back to the UI executor before touching the callbacks, because the maps
            // are only used on the main thread.
            ExecutorPool.uiExecutor.execute {
                broadcast("ISSUE_READY", uuid)
                // The intent is null because the issue is downloaded but not opened.
                callbacks[uuid]?.onIssueReady(uuid, null)
                finish(uuid, false, null)
            }
        }
    }

    override fun dataProcessorForLibraryIssue(libraryIssue: LibraryIssue, dataNeedsProcessing: Boolean): DataProcessor? {
        // Data that needs no processing is read as it is.
        if (!dataNeedsProcessing) {
            return null
        }
        // With no stored key there is no processor; otherwise the decryptor is built from the
        // stored iv and key.
        val keys = tarKeyStore.get(libraryIssue.issueID()) ?: return null
        return CryptorDataProcessor.newAESNoPaddingDecryptor(keys.iv, keys.key)
    }

    private companion object {
        const val EXTRA_MESSAGE = "IssueDownloader-Extra-MESSAGE"
        const val DEFAULT_VARIANT = "default"
    }
}
