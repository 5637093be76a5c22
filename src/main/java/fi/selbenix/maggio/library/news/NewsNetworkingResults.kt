package fi.selbenix.maggio.library.news

import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.net.URLConnection

/**
 * A parsed article document with the bytes it was parsed from.
 */
data class NewsNetworkingArticleData(val article: NewsArticleFeedArticle, val data: ByteArray)

sealed class NewsNetworkingResult {
    class Ok(val content: InputStream, val mimeType: String) : NewsNetworkingResult()
    object ContentError : NewsNetworkingResult()
    data class HttpError(val code: Int) : NewsNetworkingResult()
    data class DownloadError(val e: Exception) : NewsNetworkingResult()
}

fun interface NewsNetworkingConnectionProvider {
    fun openConnection(url: URL): URLConnection
}

/**
 * Copies the stream to the end and closes it.
 */
fun download(input: InputStream, output: OutputStream) {
    input.use { it.copyTo(output) }
}
