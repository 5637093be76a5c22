/*
 * Keeps a feed on disk as two files: a cache file holding a JSON map of the raw response and its
 * etag, and a sibling "-transformed" file holding the transformed JSON that the feed's
 * contentFilePath points to. load reads the cache on fsExecutor, re-runs the transformer, rewrites
 * the transformed file and parses it. It then reports on callbackExecutor. save updates the
 * in-memory state and writes both files on the calling thread. cachedFeed and cachedResponseEtag
 * are therefore written from both threads.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.Executor

/**
 * Caches the last [NewsFeed] of a feed on disk.
 */
class NewsFeedCache(
    private val feedUrl: String,
    private val cacheFilePath: String,
    private val fsExecutor: Executor,
    private val feedTransformer: FeedTransformer?,
    private val feedId: String?
) {
    /**
     * Stays null until load or save succeeds.
     */
    var cachedFeed: NewsFeed? = null
    var cachedResponseEtag: String? = null

    /**
     * Loads cached feed from disk.
     */
    fun load(callbackExecutor: Executor, completion: () -> Unit) {
        fsExecutor.execute {
            Helpers.loadStringFromDisk(File(cacheFilePath))?.let { fileString ->
                try {
                    // The keys read here must match the ones save writes; a non-string value makes
                    // the cast throw, which the catch below handles.
                    val map = Gson().fromJson(fileString, HashMap::class.java)
                    cachedResponseEtag = map["etag_key"] as String?

                    val responseJsonString: String? = map["response_key"] as String?
                    val transformedJsonString: String? = responseJsonString?.let {
                        // If there is no transformer, or it returns null, the raw response is
                        // parsed unchanged.
                        feedTransformer?.transform(it, feedId) ?: responseJsonString
                    }

                    val fileTransformed = File(transformedFilePath())
                    transformedJsonString?.let { jsonString ->
                        if (!Helpers.saveStringToDisk(fileTransformed, jsonString)) {
                            Log.debug("Error saving feed transformed file")
                        }
                    }

                    // url and contentFilePath are overridden so the feed always points at the
                    // local transformed file.
                    cachedFeed = NewsFeedParser.parseNewsFeed(transformedJsonString).copy(
                        url = feedUrl,
                        contentFilePath = fileTransformed.absolutePath)
                } catch (e: Exception) {
                    Log.warn(e.toString())
                }
            }
            // Runs even when the file was missing or parsing failed, so callers must check
            // cachedFeed themselves.
            callbackExecutor.execute(completion)
        }
    }

    private fun transformedFilePath(): String {
        // For example, "cache/feed.json" becomes "cache/feed.json-transformed".
        return "$cacheFilePath-transformed"
    }

    /**
     * Saves fetched data to disk.
     *
     * [responseString] is kept with the etag as the local cache, [transformedString] is written
     * to the transformed file that the returned feed points to.
     */
    fun save(
        feed: NewsFeed,
        responseString: String,
        transformedString: String,
        cachedResponseEtag: String?
    ): NewsFeed {

        val fileTransformed = File(transformedFilePath())
        val feedWithForcedPath = feed.copy(
            url = feedUrl,
            contentFilePath = fileTransformed.absolutePath)

        cachedFeed = feedWithForcedPath
        this.cachedResponseEtag = cachedResponseEtag

        val map = mapOf(
            "response_key" to responseString,
            "etag_key" to cachedResponseEtag
        )
        val fileCacheString = Gson().toJson(map, HashMap::class.java)
        val fileCache = File(cacheFilePath)
        // The transformed file shares this parent directory, so this one call covers both writes
        // below.
        fileCache.parentFile?.mkdirs()
        if (!Helpers.saveStringToDisk(fileCache, fileCacheString)) {
            Log.debug("Error saving feed cache file")
        }

        // Failures are only logged; the returned feed still points at this path.
        if (!Helpers.saveStringToDisk(fileTransformed, transformedString)) {
            Log.debug("Error saving feed transformed file")
        }

        return feedWithForcedPath
    }
}
