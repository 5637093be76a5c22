package fi.selbenix.maggio.library.util

import android.content.Context

import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject

import org.chromium.net.CronetEngine

/**
 * Each subject emits once, after configure finishes, so subscribers that arrive earlier wait for
 * the value.
 */
object PicassoHolder {
    private val _picasso = SingleSubject.create<Picasso>()
    val picasso: Single<Picasso> @Synchronized get() = _picasso
    private val _photoGalleryPicasso = SingleSubject.create<Picasso>()
    val photoGalleryPicasso: Single<Picasso> @Synchronized get() = _photoGalleryPicasso
    private val _lruCache = SingleSubject.create<LruCache>()
    val lruCache: Single<LruCache> @Synchronized get() = _lruCache

    fun configure(context: Context, photoGalleryCronetEngine: CronetEngine) {
        // Only the first completed configuration is kept, and later calls return early.
        if (_picasso.hasValue())
            return

        val networkStateProvider = NetworkStateProvider(context)

        // The downloaders are created on an IO thread, and the Picasso instances are built on the
        // UI scheduler.
        Single.fromCallable {
            val retval = PicassoCronetDownloader.create(context, networkStateProvider)
            val photoGalleryPicassoDownloader = PicassoCronetDownloader.create(networkStateProvider, photoGalleryCronetEngine)
            retval to photoGalleryPicassoDownloader
        }.subscribeOn(Schedulers.io())
            .observeOn(UiScheduler.scheduler)
            .map {
                // Both Picasso instances share this one memory cache. It is published before
                // either instance.
                val lruCache = LruCache(context)
                _lruCache.onSuccess(lruCache)
                val picasso = Picasso.Builder(context)
                    .downloader(it.first)
                    .memoryCache(lruCache)
                    .build()
                val photoGalleryPicasso = Picasso.Builder(context)
                    .downloader(it.second)
                    .memoryCache(lruCache)
                    .build()
                picasso to photoGalleryPicasso
            }
            .subscribeBy(onSuccess = {
                _picasso.onSuccess(it.first)
                _photoGalleryPicasso.onSuccess(it.second)
            })
    }
}
