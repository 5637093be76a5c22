/*
 * Builds a disk cache under the app cache directory and a CoverProvider on the shared executors.
 * Each cover request becomes an Rx subscription: its result is delivered on the UI executor, and
 * the returned Cancelable disposes it.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.graphics.Bitmap
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Covers from the catalog's cover URLs, kept in a disk cache; offline, only cached covers are
 * used.
 */
internal class EditionCoverProviderImpl(
    appdataNetworking: AppdataNetworking,
    context: Context,
    private val isOnline: () -> Boolean,
    keepInCachePolicy: KeepInCachePolicy,
) : EditionCoverProvider {
    /**
     * mkdirs makes sure the directory exists before the cache uses it.
     */
    private val cache = EditionsCoverCache(
        File(context.cacheDir, "editions-covers").apply { mkdirs() },
        ExecutorPool.fsExecutor,
        keepInCachePolicy,
    )
    private val coverProvider = CoverProvider(cache, ExecutorPool.fsExecutor, ExecutorPool.cpuExecutor, appdataNetworking)

    override fun coverBitmapForEdition(edition: Edition, size: IntSize, completion: (Bitmap?, Throwable?) -> Unit): Cancelable {
        val url = edition.coverUrl
        // An edition without a cover URL fails through the same error path instead of throwing, so
        // completion still gets called.
        val cover = if (url == null) {
            Single.error(IllegalStateException("Edition ${edition.id} has no cover"))
        } else {
            coverProvider.getCover(edition, url, size, fromCache = !isOnline())
        }
        val disposable = cover
            .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
            .subscribe({ completion(it, null) }, { completion(null, it) })
        // Cancelling disposes the subscription, and after that completion is no longer called.
        return Cancelable { disposable.dispose() }
    }

    fun purgeCache() {
        cache.purge()
    }
}
