/*
 * Loads news articles and their assets, looking first in a short-lived in-memory cache, then in
 * the optional client-side NewsCache, and only then on the network. articleFeedArticle hands out
 * one shared Rx Single per article URL while a fetch is in flight, and that Single runs
 * fetchArticle. fetchArticleHtml and the fetchArticleAsset overloads go through
 * fetchArticleContent, which uses the same lookup order but reports failures as
 * NewsNetworkingResult values instead of null. Article bytes are decoded as UTF-8, optionally
 * rewritten by the FeedTransformer, and parsed with Gson. Two ReentrantLocks guard the two shared
 * maps.
 */
package fi.selbenix.maggio.library.news

import android.os.SystemClock
import android.webkit.MimeTypeMap
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.runBlockingWithOuterScope
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.news.cache.NewsCache
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.charset.StandardCharsets
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.chromium.net.CronetEngine

/**
 * A null feedTransformer means the raw text is parsed, and a null newsCache skips the client-side
 * cache step. scaledUrlProvider rewrites only gallery photo URLs whose photo has canScale set.
 */
class NewsNetworking(
    private val connectionProvider: NewsNetworkingConnectionProvider,
    private val feedTransformer: FeedTransformer?,
    private val remoteArticlesDownloadBaseURL: URL,
    private val newsCache: NewsCache?,
    private val scaledUrlProvider: (String) -> String,
) {
    /**
     * Passed to the mimeType helper, which derives an asset's content type from its path or URL.
     */
    private val mimeTypeMap = MimeTypeMap.getSingleton()

    /**
     * Read or written only while holding articleCacheLock, because fetches run on background
     * scheduler threads.
     */
    private val articleCache = ArticleCache()
    private val articleCacheLock = ReentrantLock()
    /**
     * Keyed by the full article URL, content_hash query included, so requests for different hashes
     * of one publisherId get separate entries.
     */
    private val singleCache = mutableMapOf<String, Single<NewsNetworkingArticleData>>()
    private val singleCacheLock = ReentrantLock()

    /**
     * Adapts Cronet's URLConnection API to the provider interface; connectionFromUrl casts every
     * result to HttpURLConnection.
     */
    class CronetConnectionProvider(private val cronetEngine: CronetEngine) : NewsNetworkingConnectionProvider {
        override fun openConnection(url: URL): URLConnection {
            return cronetEngine.openConnection(url)
        }
    }

    fun articleFeedArticle(sectionFeedArticle: NewsArticle): Single<NewsNetworkingArticleData> {
        return articleFeedArticle(sectionFeedArticle.publisherId, sectionFeedArticle.contentHash)
    }

    fun articleFeedArticle(articleId: NewsArticleIdentification): Single<NewsNetworkingArticleData> {
        return articleFeedArticle(articleId.publisherId, articleId.contentHash)
    }

    /**
     * Building the URL and calling getOrPut both happen under the lock, so two concurrent callers
     * for the same URL get the same Single instance.
     */
    fun articleFeedArticle(publisherId: String, contentHash: String?): Single<NewsNetworkingArticleData> {
        this.singleCacheLock.withLock {
            val url = urlForArticle(publisherId, contentHash)

            // The short under-the-lock cache is to avoid several requests running for the same download.
            // After the download has completed, the completion handler will remove the producer from the cache.
            return singleCache.getOrPut(url) {
                // fetchArticle reports every failure as null, which is turned into an error
                // carrying the URL here.
                Singles.fromClosure<NewsNetworkingArticleData> { fulfill, reject ->
                    val article = this.fetchArticle(
                        publisherId, contentHash,
                    )
                    if (article != null) {
                        fulfill(article)
                    } else {
                        reject(Exception("Article $publisherId/$contentHash not found at $url"))
                    }
                }.doOnEvent { _, _ ->
                    singleCacheLock.withLock {
                        singleCache.remove(url)
                    }
                }.subscribeOn(Schedulers.computation())
                    .observeOn(UiScheduler.scheduler)
            }
        }
    }

    /**
     * With publisherId p1 and hash abc, the result is the base URL's path plus /p1, followed by
     * ?content_hash=abc. appendEncodedPath does not escape its input, so publisherId is inserted
     * exactly as given.
     */
    private fun urlForArticle(publisherId: String, contentHash: String?): String {
        val uriBuilder = this.remoteArticlesDownloadBaseURL.toAndroidUri().buildUpon()
        uriBuilder.appendEncodedPath(publisherId)
        contentHash?.let {
            uriBuilder.appendQueryParameter("content_hash", contentHash)
        }
        return uriBuilder.build().toString()
    }

    /**
     * Returns null rather than throwing on any failure. Without a content hash the memory cache is
     * neither read nor written, so such articles come from the client cache or a fresh download
     * every time.
     */
    fun fetchArticle(publisherId: String, contentHash: String?): NewsNetworkingArticleData? {
        val cached = findCached(publisherId, contentHash)
        if (cached != null) {
            return cached
        }

        // Read from the client side content cache next, if available
        val content = this.newsCache?.let { cache ->
            runBlockingWithOuterScope {
                // Catching Throwable also covers parse errors from corrupt cached bytes, so they
                // lead to a download instead of a failure.
                try {
                    cache.readArticle(NewsArticleIdentification(publisherId, contentHash))?.let { parseArticle(it.data) }
                } catch (e: Throwable) {
                    // Unreadable cached content falls back to the network
                    null
                }
            }
        }

        content?.let {
            return it
        }

        return try {
            val conn = connectionFromArticle(publisherId, contentHash)
            // Reading responseCode sends the request. Any status of 300 or above, redirects
            // included, counts as not found and the connection is closed.
            if (conn.responseCode < 300) {
                val data = downloadArticle(conn.inputStream)
                contentHash?.let {
                    cache(data, contentHash)
                }
                return data
            } else {
                conn.disconnect()
                null
            }
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    /**
     * Fetches an article's HTML document if one exists.
     */
    fun fetchArticleHtml(publisherId: String, contentHash: String?): NewsNetworkingResult {
        return fetchArticleContent(
            publisherId,
            contentHash,
        ) { article ->
            val doc = article.article.contentHTMLDocument ?: return@fetchArticleContent NewsNetworkingResult.ContentError
            NewsNetworkingResult.Ok(ByteArrayInputStream(doc.toByteArray()), "text/html")
        }
    }

    /**
     * The key uses the publisherId parsed from the article body, so a later findCached hits only
     * if that matches the publisherId the caller asked for.
     */
    private fun cache(data: NewsNetworkingArticleData, contentHash: String) {
        articleCacheLock.withLock {
            articleCache.store(
                ArticleCache.CacheKey(data.article.publisherId, contentHash),
                ArticleCache.CachedArticle(
                    cacheTime = SystemClock.uptimeMillis(),
                    data,
                ),
            )
            articleCache.limitSize(100)
        }
    }

    /**
     * rawValues is parsed from the transformed text, while the returned data keeps the original
     * untransformed bytes.
     */
    internal fun parseArticle(data: ByteArray): NewsNetworkingArticleData {
        val str = String(data, StandardCharsets.UTF_8)
        val transformed = feedTransformer?.transformArticle(str) ?: str
        val article =
            NewsFeedParser.singleArticleGson()
                .fromJson(transformed, NewsArticleFeedArticle::class.java)
        article.rawValues = parseArticleFields(transformed)

        return NewsNetworkingArticleData(article, data)
    }

    private fun findCached(publisherId: String, contentHash: String?): NewsNetworkingArticleData? {
        // Entries are stored only under a content hash, so a null hash can never match.
        if (contentHash == null) {
            return null
        }

        articleCacheLock.withLock {
            // Stale entries are pruned before the lookup, using a 10 * 1000 millisecond limit on
            // the uptime clock, so an old entry is not returned.
            articleCache.removeArticlesOlderThan(10 * 1000, SystemClock.uptimeMillis())
            val article = articleCache.article(ArticleCache.CacheKey(publisherId, contentHash))
            return article?.article
        }
    }

    private fun connectionFromArticle(publisherId: String, contentHash: String?): HttpURLConnection {
        return connectionFromUrl(URL(urlForArticle(publisherId, contentHash)))
    }

    /**
     * connect() opens the connection before callers read responseCode. useCaches lets the
     * connection's HTTP cache answer repeat requests.
     */
    private fun connectionFromUrl(url: URL): HttpURLConnection {
        val connection = this.connectionProvider.openConnection(url) as HttpURLConnection
        connection.useCaches = true
        connection.connect()

        return connection
    }

    /**
     * Buffers the whole response body in memory before parsing it.
     */
    private fun downloadArticle(stream: InputStream): NewsNetworkingArticleData {
        val output = ByteArrayOutputStream()
        download(stream, output)
        val data = output.toByteArray()

        return parseArticle(data)
    }

    /**
     * Follows the same lookup order as fetchArticle but applies block to whatever is found.
     * Exceptions from block become DownloadError only on the network path; on the two cache paths
     * they reach the caller.
     */
    private fun fetchArticleContent(
        publisherId: String,
        contentHash: String?,
        block: (data: NewsNetworkingArticleData) -> NewsNetworkingResult,
    ): NewsNetworkingResult {
        findCached(publisherId, contentHash)?.let {
            // read from memory cache first, then from file cache, and lastly from network
            return block(it)
        }

        // Read from the client side content cache next, if available
        val content = this.newsCache?.let { cache ->
            runBlockingWithOuterScope {
                try {
                    cache.readArticle(NewsArticleIdentification(publisherId, contentHash))?.let { parseArticle(it.data) }
                } catch (e: Throwable) {
                    // Unreadable cached content falls back to the network
                    null
                }
            }
        }

        content?.let {
            return block(it)
        }

        return try {
            val conn = connectionFromArticle(publisherId, contentHash)

            val statusCode = conn.responseCode
            // Unlike fetchArticle, the status code is kept and returned as HttpError.
            if (statusCode >= 300) {
                conn.disconnect()
                return NewsNetworkingResult.HttpError(statusCode)
            }

            val data = downloadArticle(conn.inputStream)
            contentHash?.let {
                cache(data, contentHash)
            }

            return block(data)
        } catch (e: Exception) {
            Log.error(e)
            NewsNetworkingResult.DownloadError(e)
        }
    }

    /**
     * Declared assets are searched before the flattened photo galleries, and the first localName
     * equal to path wins. The MIME type comes from path, not from the remote URL. If nothing
     * matches, the result is ContentError.
     */
    fun fetchArticleAsset(article: NewsArticleFeedArticle, path: String): NewsNetworkingResult {
        try {
            // First, process any assets
            article.assets?.firstOrNull { it.localName == path }?.let {
                val url = URL(it.url)
                return fetchAsset(
                    url,
                    mimeType(path, this.mimeTypeMap),
                )
            }

            // If not an asset, check the illustration galleries.
            val illustrationGalleryPhoto = article.photoGalleries?.flatten()?.firstOrNull { it.localName == path }
            illustrationGalleryPhoto?.let {
                // Photos that can scale are fetched from the URL returned by scaledUrlProvider
                // instead of their own URL.
                val url = URL(if (it.canScale) scaledUrlProvider(it.url) else it.url)
                return fetchAsset(
                    url,
                    mimeType(path, this.mimeTypeMap),
                )
            }
        } catch (e: Exception) {
            Log.error(e)
            return NewsNetworkingResult.DownloadError(e)
        }

        return NewsNetworkingResult.ContentError
    }

    /**
     * Loads the article by identifiers first, so cache and network errors for the article itself
     * surface before any asset lookup.
     */
    fun fetchArticleAsset(publisherId: String, contentHash: String?, path: String): NewsNetworkingResult {
        return fetchArticleContent(
            publisherId,
            contentHash,
        ) { article -> fetchArticleAsset(article.article, path) }
    }

    fun fetchAsset(url: String): NewsNetworkingResult {
        val mimeType = mimeType(url, this.mimeTypeMap)
        return fetchAsset(URL(url), mimeType)
    }

    /**
     * The client cache is searched by the asset's URL. Assets downloaded here are returned to the
     * caller but not written to either cache.
     */
    private fun fetchAsset(
        url: URL,
        mimeType: String,
    ): NewsNetworkingResult {
        // Attempt to find a local asset from the client storage
        this.newsCache?.let { cache ->
            runBlockingWithOuterScope {
                cache.asset(url)
            }?.let { cachedAsset ->
                return NewsNetworkingResult.Ok(ByteArrayInputStream(cachedAsset.data), mimeType)
            }
        }

        // No local cached asset found, fetch from the network
        return try {
            val conn = connectionFromUrl(url)
            val statusCode = conn.responseCode
            // The same 300 threshold as for articles applies here.
            if (statusCode >= 300) {
                conn.disconnect()
                return NewsNetworkingResult.HttpError(statusCode)
            }

            val output = ByteArrayOutputStream()
            val stream = conn.inputStream
            download(stream, output)
            val data = output.toByteArray()

            // The body is already buffered, so the stream handed back does not depend on the
            // connection staying open.
            return NewsNetworkingResult.Ok(ByteArrayInputStream(data), mimeType)
        } catch (exception: Exception) {
            Log.error(exception)
            NewsNetworkingResult.DownloadError(exception)
        }
    }
}
