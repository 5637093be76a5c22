package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.ui.NavigationSource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The articles the reader swipes through, a batch at a time.
 */
interface NewsArticleSequenceSource {
    data class Item(
        val publisherId: String?,
        val contentHash: String?,
        val topSectionName: String?,
        val adSlotName: String?,
    )

    /**
     * The next articles after the ones already given; empty at the end.
     */
    suspend fun nextBatch(): List<Item>
}

/**
 * Asks the app config's article sequence script (ASJS) for the reader's articles. The script
 * defines `nextBatch(context, batchIndex)`, which returns an array of
 * `{publisherId, contentHash, topSectionName, adSlotName}`. The context holds the opened article
 * (publisherId, contentHash), the feed it came from (feedUrl, feed: the feed's JSON, sourceIndex:
 * its index there), navigationSource and analyticsContext. The script can call `fetch(url)`, which
 * returns `{"response": {"status": …, "body": …}}` or `{"errorDescription": …}` as JSON text. With
 * the swiper disabled the reader gets no batches: it shows the opened article alone.
 */
class NewsArticleSequenceJavaScriptSource(
    private val asjs: String,
    private val appConfig: AppConfig,
    private val runtime: JavaScriptRuntimeWrapper,
    private val navigationSource: NavigationSource,
    private val publisherId: String,
    private val contentHash: String?,
    private val feedUrl: String?,
    private val contentFilePath: String?,
    private val sourceIndex: Int,
    private val analyticsContext: Map<String, Any>,
    private val scope: CoroutineScope,
    private val disableSwiper: Boolean,
) : NewsArticleSequenceSource {
    private val mutex = Mutex()
    private var batchIndex = 0
    private var scriptLoaded = false

    override suspend fun nextBatch(): List<NewsArticleSequenceSource.Item> {
        if (disableSwiper) {
            return emptyList()
        }
        return mutex.withLock {
            withContext(CoroutineContexts.cpu) {
                try {
                    if (!scriptLoaded) {
                        runtime.evaluateScript(asjs)
                        runtime.setJSContextObject(Gson().toJson(context()), "asjsContext")
                        scriptLoaded = true
                    }
                    val json = runtime.evaluateScript("JSON.stringify(nextBatch(asjsContext, ${batchIndex++}))") as? String
                    json?.let {
                        Gson().fromJson<List<NewsArticleSequenceSource.Item>>(it, object : TypeToken<List<NewsArticleSequenceSource.Item>>() {}.type)
                    } ?: emptyList()
                } catch (e: Exception) {
                    Log.warn("Article sequence script failed: $e")
                    emptyList()
                }
            }
        }
    }

    private fun context(): Map<String, Any?> = mapOf(
        "publisherId" to publisherId,
        "contentHash" to contentHash,
        "feedUrl" to feedUrl,
        "feed" to contentFilePath?.let { File(it) }?.takeIf { it.isFile }?.readText()?.let { Gson().fromJson(it, Map::class.java) },
        "sourceIndex" to sourceIndex,
        "navigationSource" to navigationSource.toString(),
        "analyticsContext" to analyticsContext,
        "sectionBaseUrl" to appConfig.newsConfig?.sectionBaseUrl,
    )
}
