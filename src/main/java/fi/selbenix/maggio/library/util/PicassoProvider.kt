package fi.selbenix.maggio.library.util

import android.content.Context

import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.networking.NetworkStateProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.chromium.net.CronetEngine

/**
 * The two Picasso instances of the app, sharing one memory cache. Built once by [configure], after
 * which Provider.picasso hands it to its readers.
 */
class PicassoProvider(
    val picasso: Picasso,
    val photoGalleryPicasso: Picasso,
    val cache: LruCache,
) {
    companion object {
        suspend fun configure(context: Context, photoGalleryCronetEngine: CronetEngine): PicassoProvider {
            val networkStateProvider = NetworkStateProvider(context)

            // The downloaders are created on an IO thread, and the Picasso instances are built on
            // the main thread.
            val downloaders = withOuterScopeContext(CoroutineContexts.fs) {
                val retval = PicassoCronetDownloader.create(context, networkStateProvider)
                val photoGalleryPicassoDownloader = PicassoCronetDownloader.create(networkStateProvider, photoGalleryCronetEngine)
                retval to photoGalleryPicassoDownloader
            }
            return withContext(Dispatchers.Main) {
                // Both Picasso instances share this one memory cache.
                val lruCache = LruCache(context)
                val picasso = Picasso.Builder(context)
                    .downloader(downloaders.first)
                    .memoryCache(lruCache)
                    .build()
                val photoGalleryPicasso = Picasso.Builder(context)
                    .downloader(downloaders.second)
                    .memoryCache(lruCache)
                    .build()
                PicassoProvider(picasso, photoGalleryPicasso, lruCache)
            }
        }
    }
}
