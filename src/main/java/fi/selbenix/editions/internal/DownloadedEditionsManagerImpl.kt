/*
 * Deletes downloaded editions by passing each request to the issue downloader on the main thread,
 * and offers a suspending form of the same call.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Deletes downloaded editions through the issue downloader, which stops any load of the issue and
 * removes its files, ads and keys.
 */
internal class DownloadedEditionsManagerImpl(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val mainThreadExecutor: Executor,
    private val adManagerProvider: ProviderSingleWrapper<AdManager>,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
) : DownloadedEditionsManager {
    override fun deleteEdition(id: UUID, completion: (Boolean) -> Unit) {
        // The downloader's maps are only used on the main thread, so both the lookup and the
        // delete move there. completion runs whenever the downloader calls it.
        mainThreadExecutor.execute {
            val issueDownloader = issueDownloaderProvider.get()
            // With no downloader yet, nothing can be deleted, so completion gets false at once.
            if (issueDownloader == null) {
                completion(false)
            } else {
                issueDownloader.deleteIssue(id, adManagerProvider.get(), completion)
            }
        }
    }

    /**
     * Suspends until deleteEdition calls completion, then resumes with its value. completion must
     * therefore be called exactly once.
     */
    override suspend fun deleteEditionAsync(id: UUID): Boolean =
        suspendCoroutine { continuation -> deleteEdition(id) { continuation.resume(it) } }
}
