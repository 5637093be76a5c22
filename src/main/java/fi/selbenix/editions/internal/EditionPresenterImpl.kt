/*
 * Starts edition downloads through a download coordinator and opens downloaded editions by asking
 * the issue downloader for an intent. Running downloads are kept in a map keyed by edition id, so
 * a repeated request returns the operation already in progress. Pending opens are kept in a second
 * map keyed by id, so a second open for the same edition fails until the first one finishes. The
 * page-number overloads store a zero-based page index before delegating, and a suspend wrapper
 * turns the callback-based download into a coroutine result. Each map entry is removed from inside
 * the callbacks that report finish, failure, cancellation or readiness.
 */
package fi.selbenix.editions.internal

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.reader.editions.ReadingProgressStore
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * spreadSelectionFrameColor is read each time an open intent is built, so changing it affects only
 * intents built after the change.
 */
internal class EditionPresenterImpl(
    context: Context,
    internal val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
    var spreadSelectionFrameColor: Int = 0x3B79BF,
) : EditionPresenter {
    /**
     * Used only by the page-number overloads, which write the start index here before opening.
     */
    private val progressStore = ReadingProgressStore(context)
    /**
     * Built on the same provider wrapper that getIssueDownloader reads, so downloads and opens
     * obtain the downloader from one source.
     */
    private val editionDownloadCoordinator = IssueDownloadCoordinator(context, issueDownloaderProvider)

    /**
     * Holds at most one pending open per edition id. The entry is put before the downloader is
     * called and removed in onDownloadProcessFinished or onIssueReady.
     */
    internal val issueDownloaderListeners = mutableMapOf<UUID, IssueDownloader.DownloadCallbacks>()
    /**
     * An entry whose operation is canceled is treated as absent by both downloadEdition overloads
     * and is replaced on the next request.
     */
    internal val downloadOperations = mutableMapOf<UUID, IssueDownloadCoordinator.Download>()

    override fun downloadEdition(
        edition: Edition,
        downloadProgressListener: DownloadProgressListener,
    ): Cancelable? =
        with(edition) {
            // A missing on-disk entry gives null, which the `== true` check below treats as not
            // downloaded.
            val onDiskData = onDiskEditionsProvider.onDiskEditions[id]
            val op = downloadOperations[id]
            // This is true only when an operation exists and is not canceled. In that case the
            // running operation is returned, and the new downloadProgressListener is not attached,
            // so it gets no callbacks from it.
            if (op?.isCanceled == false) {
                op
            } else if (onDiskData?.isReadyToBePreparedForPresentation == true) {
                // The failure is reported synchronously, before null is returned, so callers learn
                // the outcome from the listener rather than from the return value.
                downloadProgressListener.editionDidFailDownload(
                    edition,
                    Exception("Edition ${edition.id} is already downloaded"),
                )
                null
            } else {
                val contentValues = downloadValuesFromEdition(edition)
                // The anonymous adapter maps the coordinator's id-based callbacks onto the
                // caller's edition-based listener, passing along the captured edition.
                val operation = editionDownloadCoordinator.downloadIssue(
                    id,
                    contentValues,
                    object : IssueDownloadCoordinator.DownloadProgressListener {
                        override fun editionWillStartDownload(editionId: UUID) {
                            Log.debug { "edition id: $editionId" }
                            downloadProgressListener.editionWillStartDownload(edition)
                        }

                        override fun editionDownloadProgress(
                            editionId: UUID,
                            progress: Float,
                            downloadedBytes: Long,
                            expectedTotalBytes: Long,
                            isBeingPreparedForPresentation: Boolean,
                        ) {
                            Log.verbose {
                                buildString {
                                    append("edition id: $editionId, ")
                                    append("progress: $progress, ")
                                    append("downloaded bytes: $downloadedBytes, ")
                                    append("expected total bytes: $expectedTotalBytes, ")
                                    append("is being prepared for presentation: $isBeingPreparedForPresentation")
                                }
                            }
                            // The argument order differs between the two interfaces. The
                            // coordinator passes bytes before the preparation flag, while the
                            // caller's listener takes the flag before the bytes.
                            downloadProgressListener.editionDownloadProgress(
                                edition,
                                progress,
                                isBeingPreparedForPresentation,
                                downloadedBytes,
                                expectedTotalBytes,
                            )
                        }

                        override fun editionDidDownload(editionId: UUID) {
                            Log.debug { "edition id: $editionId" }
                            downloadOperations.remove(editionId)
                            // The caller is notified only after the refresh completes. A
                            // downloadEdition call made from inside editionDidDownload therefore
                            // sees the new on-disk data and takes the already-downloaded branch.
                            onDiskEditionsProvider.refresh {
                                downloadProgressListener.editionDidDownload(edition)
                            }
                        }

                        override fun editionDidFailDownload(editionId: UUID, e: Throwable?) {
                            Log.debug { "edition id: $editionId, exception: $e" }
                            downloadOperations.remove(editionId)
                            downloadProgressListener.editionDidFailDownload(edition, e)
                        }

                        override fun editionDownloadCanceled(editionId: UUID) {
                            Log.debug { "edition id: $editionId" }
                            downloadOperations.remove(editionId)
                            downloadProgressListener.editionDownloadCanceled(edition)
                        }
                    },
                )
                // The operation is keyed by edition id, which is the same key the completion
                // callbacks remove.
                downloadOperations[id] = operation
                operation
            }
        }

    override fun getOpenEditionIntent(
        edition: Edition,
        onIntentReady: (Intent?, OpenError?) -> Unit,
    ) {
        val id = edition.id
        // Readiness is checked against downloadedEditionsProvider here, not against the
        // onDiskEditionsProvider that downloadEdition consults.
        val isDownloaded = downloadedEditionsProvider.isEditionDownloaded(edition.id)
        if (!isDownloaded) {
            onIntentReady(null, OpenError.EDITION_NOT_DOWNLOADED)
            return
        }

        val existingListener = issueDownloaderListeners[id]
        if (existingListener != null) {
            onIntentReady(null, OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        // Reports exactly one result through onIntentReady in the normal paths: either the intent
        // from onIssueReady or an opening error from the finish report.
        val listener = object : IssueDownloader.DownloadCallbacks {
            // Once the issue is ready, a later finish report doesn't report an opening error.
            private var onIssueReadyReceived = false

            override fun onDownloadProcessFinished(
                uuid: UUID,
                cancelled: Boolean,
                e: Throwable?,
            ) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $e" }
                // A cancelled finish reports nothing to onIntentReady. A finish that arrives after
                // onIssueReady also reports nothing, because the ready result was already
                // delivered.
                if (!onIssueReadyReceived && !cancelled) {
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                    Log.error("Error opening edition: $e")
                }

                // The entry is removed whether the process finished, failed or was cancelled, so
                // the edition can be opened again.
                issueDownloaderListeners.remove(uuid)
            }

            override fun onIssueReady(uuid: UUID, intent: Intent?) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true
                if (intent == null) {
                    Log.error("Unable to open issue.")
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                } else {
                    // The product tag and frame color travel as intent extras, so whatever handles
                    // the intent can read them.
                    intent.putExtra("ProductTag", edition.productTag)
                    intent.putExtra(
                        "MaggioSpreadSelectionColor",
                        spreadSelectionFrameColor,
                    )
                    onIntentReady(intent, null)
                }

                issueDownloaderListeners.remove(uuid)
            }
        }

        // The listener is registered before download is called, so callbacks that arrive during
        // the call still find and remove it.
        issueDownloaderListeners[id] = listener
        val contentValues = downloadValuesFromEdition(edition)
        getIssueDownloader()?.download(id, contentValues, listener)
    }

    override fun openEdition(
        edition: Edition,
        context: Context,
        onFinishedOpening: (OpenError?) -> Unit,
    ) {
        val id = edition.id
        val isDownloaded = downloadedEditionsProvider.isEditionDownloaded(edition.id)
        if (!isDownloaded) {
            onFinishedOpening(OpenError.EDITION_NOT_DOWNLOADED)
            return
        }

        val existingListener = issueDownloaderListeners[id]
        if (existingListener != null) {
            onFinishedOpening(OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        // Same flow as getOpenEditionIntent, except that a ready intent is launched here and the
        // caller only receives the error or null.
        val listener = object : IssueDownloader.DownloadCallbacks {
            // Once the issue is ready, a later finish report doesn't report an opening error.
            private var onIssueReadyReceived = false

            override fun onDownloadProcessFinished(
                uuid: UUID,
                cancelled: Boolean,
                e: Throwable?,
            ) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $e" }
                if (!onIssueReadyReceived && !cancelled) {
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                    Log.error("Error opening edition: $e")
                }

                issueDownloaderListeners.remove(uuid)
            }

            override fun onIssueReady(uuid: UUID, intent: Intent?) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true
                if (intent == null) {
                    Log.error("Unable to open issue.")
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                } else {
                    intent.putExtra("ProductTag", edition.productTag)
                    intent.putExtra(
                        "MaggioSpreadSelectionColor",
                        spreadSelectionFrameColor,
                    )
                    // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
                    // Context that is not an Activity, and context here may be any Context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The breadcrumb is recorded before the launch, so an error report raised
                    // during startActivity already includes it.
                    RichieErrorReporting.addBreadcrumb(
                        "Opening Edition, " +
                            "title: \'${edition.title}\', " +
                            "product tag: \'${edition.productTag}\', " +
                            "id: \'${edition.id}\'",
                    )
                    context.startActivity(intent)
                    // onFinishedOpening(null) runs only after startActivity returns without
                    // throwing.
                    onFinishedOpening(null)
                }

                issueDownloaderListeners.remove(uuid)
            }
        }

        issueDownloaderListeners[id] = listener
        val contentValues = downloadValuesFromEdition(edition)
        getIssueDownloader()?.download(id, contentValues, listener)
    }

    override fun getOpenEditionIntent(
        edition: Edition,
        pageNumber: Int,
        onIntentReady: (Intent?, OpenError?) -> Unit,
    ) {
        val id = edition.id
        // Page numbers are one-based and stored indexes are zero-based. For example, page 1 stores
        // 0 and page 12 stores 11. No range check is made, so page 0 would store -1.
        progressStore.storeCurrentIndex(id, pageNumber - 1)
        getOpenEditionIntent(edition, onIntentReady)
    }

    override fun openEdition(
        edition: Edition,
        context: Context,
        pageNumber: Int,
        onFinishedOpening: (OpenError?) -> Unit,
    ) {
        // The index is stored before opening so that it is in place when the reader starts.
        progressStore.storeCurrentIndex(edition.id, pageNumber - 1)
        openEdition(edition, context, onFinishedOpening)
    }

    /**
     * Suspends until the download finishes. It returns normally on success and otherwise throws
     * the failure or a CancellationException.
     */
    suspend fun downloadEdition(edition: Edition) {
        suspendCoroutine<Unit> { cont ->
            if (downloadOperations[edition.id]?.isCanceled == false) {
                cont.resumeWithException(IllegalStateException("Edition ${edition.id} is already being downloaded"))
                return@suspendCoroutine
            }
            // If the edition is already on disk, editionDidFailDownload is called synchronously
            // and the coroutine resumes with the "already downloaded" exception.
            downloadEdition(
                edition,
                object : DownloadProgressListener {
                    override fun editionWillStartDownload(edition: Edition) = Unit

                    override fun editionDownloadProgress(
                        edition: Edition,
                        progress: Float,
                        isBeingPreparedForPresentation: Boolean,
                        downloadedBytes: Long,
                        expectedTotalBytes: Long,
                    ) = Unit

                    override fun editionDidDownload(edition: Edition) {
                        cont.resume(Unit)
                    }

                    override fun editionDidFailDownload(edition: Edition, error: Throwable?) {
                        // A null error is replaced, so the caller always receives a Throwable.
                        cont.resumeWithException(error ?: Exception("Edition ${edition.id} download failed"))
                    }

                    override fun editionDownloadCanceled(edition: Edition) {
                        // Resuming with CancellationException makes the caller see a canceled
                        // download as coroutine cancellation rather than as an ordinary failure.
                        cont.resumeWithException(CancellationException("Edition ${edition.id} download canceled"))
                    }
                },
            )
        }
    }

    /**
     * Builds the fields the downloader receives. The UUID is stored as its string form and isFree
     * is stored as a Boolean under is_available_free.
     */
    private fun downloadValuesFromEdition(edition: Edition) =
        ContentValues().apply {
            with(edition) {
                put("package_version", packageVersion)
                put("metadata_version", metadataVersion)
                put("name", title)
                put("product_name", productName)
                put("guid", id.toString())
                put("is_available_free", isFree)
                put("product_tag", productTag)
                put("organization_tag", organizationTag)
            }
        }

    /**
     * The wrapper is queried on every call rather than cached, and a null result means the open
     * request is never sent.
     */
    private fun getIssueDownloader() =
        issueDownloaderProvider.get()
}
