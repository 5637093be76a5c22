/*
 * Downloads an article's gallery photos and other assets and stores them in the news cache under
 * the article's identification. Gallery photos that have a local name are fetched, possibly at a
 * scaled URL, then measured on the CPU pool and saved with their pixel size. The remaining assets
 * are fetched the same way but saved without dimensions. Fetches that do not return Ok are skipped
 * silently.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import android.graphics.BitmapFactory
import androidx.annotation.VisibleForTesting
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingResult
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.net.URL
import kotlinx.coroutines.withContext

internal class SingleArticleAssetsSaver(
    context: Context,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking
) {
    /**
     * Computed once per saver and reused for every scaled photo URL.
     */
    private val maxScreenSize = context.maxScreenSizeForNewsCache()

    private fun NewsPhoto.photoUrl(): String {
        // The scaled URL is also the one passed to saveAsset as originalUrl, so cache entries are
        // keyed by it rather than by the photo's raw url.
        return if (canScale) {
            ScaledImageUrlProvider.scaledImageUrl(
                url,
                maxScreenSize,
                1,
                ScaledImageUrlProvider.ScaledImageMode.FIT
            )
        } else {
            url
        }
    }

    suspend fun cache(
        article: NewsArticleFeedArticle,
        articleId: NewsArticleIdentification
    ) {
        val photoUrls = article.photoGalleries
            ?.flatten().orEmpty()
            .mapNotNull { if (it.localName != null) it.photoUrl() else null }

        for (url in photoUrls) {
            val image = withContext(CoroutineContexts.network) {
                (newsNetworking.fetchAsset(url) as? NewsNetworkingResult.Ok)?.let {
                    // use closes the stream after reading all bytes, even if reading throws.
                    it.content.use { stream -> stream.readBytes() } to it.mimeType
                }
            }

            image?.let { (bytes, mimeType) ->
                val imageDimensions = withContext(CoroutineContexts.cpuPool) {
                    readImageSize(bytes)
                }
                newsCache.saveAsset(
                    newspaper = articleId,
                    originalUrl = URL(url),
                    mimeType = mimeType,
                    imageDimensions = imageDimensions,
                    data = bytes
                )
            }
        }

        val assetUrls = article.assets.orEmpty().map { it.url }

        for (url in assetUrls) {
            val image = withContext(CoroutineContexts.network) {
                (newsNetworking.fetchAsset(url) as? NewsNetworkingResult.Ok)?.let {
                    it.content.use { stream -> stream.readBytes() } to it.mimeType
                }
            }

            // These assets are never decoded, so imageDimensions stays null.
            image?.let { (bytes, mimeType) ->
                newsCache.saveAsset(
                    newspaper = articleId,
                    originalUrl = URL(url),
                    mimeType = mimeType,
                    imageDimensions = null,
                    data = bytes
                )
            }
        }
    }

    @VisibleForTesting
    fun readImageSize(bs: ByteArray): IntSize? {
        val options = BitmapFactory.Options().apply {
            // Only the header is parsed; no bitmap is allocated and decodeByteArray returns null.
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(bs, 0, bs.size, options)

        // BitmapFactory leaves both fields at -1 when the bytes are not a decodable image, which
        // maps to null.
        return if (options.outWidth != -1 && options.outHeight != -1) {
            IntSize(options.outWidth, options.outHeight)
        } else {
            null
        }
    }
}
