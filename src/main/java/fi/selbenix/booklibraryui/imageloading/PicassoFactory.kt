/*
 * Builds a Picasso instance asynchronously. On the IO scheduler it first deletes the legacy cache,
 * then creates a Cronet-backed downloader with its own cache name. The builder then runs on the UI
 * executor with a fixed 15 MiB memory cache. Nothing runs until the returned Single is subscribed.
 */
package fi.selbenix.booklibraryui.imageloading

import android.content.Context
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.networking.NetworkStateProvider
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal fun createPicasso(context: Context, networkStateProvider: NetworkStateProvider): Single<Picasso> =
    Single.fromCallable {
        PicassoCronetDownloader.deleteLegacyPicassoCache(context)
        PicassoCronetDownloader.create(context, networkStateProvider, "booklibraryui_picasso_cache")
    }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
            .map { downloader ->
                val builder = Picasso.Builder(context)
                        .downloader(downloader)
                        .memoryCache(LruCache(15 * 1024 * 1024)) // 15 MiB fixed memory cache

                builder.build()
            }
