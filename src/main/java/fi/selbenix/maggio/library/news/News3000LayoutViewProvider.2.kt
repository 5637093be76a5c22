package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.maggio.library.news.cache.NewsCache
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

fun newsCacheImage(
    newsCacheSingle: Single<Optional<NewsCache?>>,
    newsCacheBlock: suspend (NewsCache) -> NewsCache.CachedAsset?,
): Single<Optional<Bitmap?>> =
    newsCacheSingle
        .flatMap { newsCache ->
            coroutineSingle(
                CoroutineScope(Dispatchers.Default),
            ) {
                // A missing cache and a block that finds nothing both end up here as
                // Optional(null), which the next step turns into the same "not found" error.
                Optional(newsCache.value?.let { newsCacheBlock(it) })
            }
        }
        .observeOn(Schedulers.from(ExecutorPool.cpuExecutor))
        .map {
            val data = it.value?.data
            // Throwing rather than returning null sends every cache miss down the error path, so
            // onErrorReturn turns it into Optional(null).
            if (it.value == null || data == null) {
                throw Exception("Not found in cache")
            }
            // Decoding runs on the CPU executor set by the observeOn above, not on the UI thread.
            BitmapFactory.decodeByteArray(data, 0, data.size)
        }
        .map { Optional(it) }
        .observeOn(UiScheduler.scheduler)
        .onErrorReturn { Optional(null) }
