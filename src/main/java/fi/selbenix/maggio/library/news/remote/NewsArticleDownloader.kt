/*
 * Fetches one news article by appending the issue id as a path segment to the base URL and
 * downloading the response into memory. It then parses the bytes on the CPU coroutine context and
 * stamps the result with the issue id as its publisher id.
 */
package fi.selbenix.maggio.library.news.remote

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.parseArticleBlock

import java.net.URL

import kotlinx.coroutines.withContext

class NewsArticleDownloader(private val baseUrl: URL, private val urlAsyncFactory: UrlAsyncFactory) {

    private suspend fun parseArticle(data: ByteArray?): NewsArticle {
        // A null body fails with an exception instead of parsing an empty article. The bytes are
        // decoded with the platform default charset.
        val text = data?.let { String(it) } ?: throw Exception("No article data downloaded")
        return withContext(CoroutineContexts.cpu) { parseArticleBlock(text) }
    }

    suspend fun downloadArticle(issueId: String): NewsArticle {
        // With a base ending in /articles and issueId 42, the URL ends in /articles/42. appendPath
        // encodes the id as a single segment.
        val articleUrl = baseUrl.toAndroidUri().buildUpon().run {
            appendPath(issueId)
            build()
        }.toString()

        val response: UrlDownloadResponse.Memory = urlAsyncFactory.makeMemory(articleUrl)
        return parseArticle(response.bytes).apply {
            overriddenPublisherId = issueId
        }
    }
}
