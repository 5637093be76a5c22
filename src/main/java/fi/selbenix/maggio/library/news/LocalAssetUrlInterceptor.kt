/*
 * Turns WebView requests whose URL starts with the user profile's interception prefix into locally
 * built responses. interceptRequest parses the URL with LocalAssetUrlParser and branches four
 * ways: app assets streamed from the assets directory after a containment check, article HTML and
 * article assets fetched through NewsNetworking, and the MRAID script joined with an injection
 * context. Failures become small responses from htmlResponse, keyed by the HttpResponse status
 * objects. The providers, the networking object and the prefix are read again on every request.
 * The article-backed MRAID path blocks the calling thread until the article fetch finishes.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.asset.BlockingFileInputStream
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * Joins the request's URL, method, headers, main-frame flag and redirect flag into one readable
 * string.
 */
fun WebResourceRequest.debugString(): String =
    "WebResourceRequest(" +
        "url=${this.url}, " +
        "method=${this.method}, " +
        "requestHeaders=${this.requestHeaders}, " +
        "isForMainFrame=${this.isForMainFrame}, " +
        "isRedirect=${this.isRedirect})"

/**
 * Takes the URL's extension, lowercases it and asks the platform map first, with fallbacks for js,
 * ttf and otf; e.g. "…/Font.TTF" becomes "ttf" and, if the map has no entry,
 * "application/font-sfnt". An extension that neither the map nor the when knows yields
 * "application/octet-stream".
 */
fun mimeType(url: String, mimeTypeMap: MimeTypeMap): String =
    MimeTypeMap.getFileExtensionFromUrl(url)?.lowercase()?.let { extension ->
        mimeTypeMap.getMimeTypeFromExtension(extension)
            ?: when (extension) {
                "js" -> "application/javascript"
                "ttf", "otf" -> "application/font-sfnt"
                else -> null
            }
    } ?: "application/octet-stream"

/**
 * Intercepts requests for URLs starting with the URL interception prefix, parses them via
 * [LocalAssetUrlParser]
 */
class LocalAssetUrlInterceptor(
    private val assetsDir: () -> String?,
    private val mraidFileProvider: () -> File?,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    private val localeContext: LocaleContext
) {
    companion object {
        const val AUTO = 0

        private const val FORWARD_SLASH_REPLACEMENT = "---forward-slash---"

        /**
         * Replaces every "/" so a path can travel as a single URL component, e.g. "img/a.png"
         * becomes "img---forward-slash---a.png"; decode reverses it. Text that already contains
         * the marker also turns into "/" on decode.
         */
        fun encode(component: String) = component.replace("/", FORWARD_SLASH_REPLACEMENT)

        fun decode(component: String) = component.replace(FORWARD_SLASH_REPLACEMENT, "/")
    }

    /**
     * Platform MIME table shared by every mimeTypeForFile lookup on this instance.
     */
    private val mimeTypeMap: MimeTypeMap = MimeTypeMap.getSingleton()

    /**
     * Fills the stream asynchronously: the stream is already handed to the WebView when this
     * returns, and one of the subscription callbacks later supplies its bytes. On success the
     * bytes are the script, a blank line and the injection context, as UTF-8.
     */
    private fun addMraidToStream(
        script: String,
        stream: BlockingFileInputStream,
        injectionContextGuid: String?
    ) {
        generateMraidInjectionContext(injectionContextGuid).subscribeBy(
            { e ->
                Log.warn("Error creating Mraid injection context: $e")
                // On failure the body is empty, so the MRAID script itself is dropped along with
                // the context.
                stream.bytesAreInMemory(byteArrayOf())
            },
            { injectionContext ->
                val content = """
                        $script
                        
                        $injectionContext
                    """
                stream.bytesAreInMemory(content.toByteArray(Charsets.UTF_8))
            }
        )
    }

    /**
     * Without an article the script is read from disk synchronously, but the injection context
     * arrives through addMraidToStream's subscription. A missing or unreadable file gives 404 with
     * a JavaScript content type.
     */
    private fun handleMraid(file: File, injectionContextGuid: String?): WebResourceResponse {
        val script =
            Helpers.loadStringFromDisk(file)
                ?: return htmlResponse(HttpResponse.NotFound, contentType = "application/javascript")

        val stream = BlockingFileInputStream()
        addMraidToStream(script, stream, injectionContextGuid)
        return WebResourceResponse("application/javascript", "utf-8", stream)
    }

    /**
     * The article is already fetched, so the context is built inline and the bytes are written
     * before the response is returned.
     */
    private fun addMraidToStream(
        script: String,
        stream: BlockingFileInputStream,
        article: NewsArticleFeedArticle,
        injectionContextGuid: String?
    ) {
        val content =
            """
            $script
            
            ${generateMraidInjectionContext(article, injectionContextGuid)}
        """
        stream.bytesAreInMemory(content.toByteArray(Charsets.UTF_8))
    }

    /**
     * Checks run in order: no networking gives 400, an unreadable script file gives 404, then the
     * article is fetched and awaited. A failed fetch also ends in 404.
     */
    private fun handleMraid(
        file: File,
        publisherId: String,
        contentHash: String?,
        injectionContextGuid: String?
    ): WebResourceResponse {
        val networking =
            getNewsNetworking()
                ?: // News networking isn't available; notify a bad call
                return badRequestResponse()

        val script =
            Helpers.loadStringFromDisk(file)
                ?: return htmlResponse(HttpResponse.NotFound, contentType = "application/javascript")

        // Block until the article has been fetched (or fetching has failed)
        val latch = CountDownLatch(1)
        // Written by the subscription callback, possibly on another thread, and read only after
        // await; countDown and await order the write before the read.
        var article: NewsArticleFeedArticle? = null
        networking.articleFeedArticle(publisherId, contentHash).map { it.article }.subscribeBy(
            {
                Log.warn(
                    "Error creating Mraid injection context for $publisherId/$contentHash: $it"
                )
                latch.countDown()
            },
            {
                article = it
                latch.countDown()
            }
        )
        // There is no timeout, so this thread waits until one of the two callbacks runs.
        latch.await()

        // Copied into a local val so the null check can smart-cast it; the var captured by the
        // lambda cannot be smart-cast.
        val fetchedArticle = article
        return if (fetchedArticle != null) {
            val stream = BlockingFileInputStream()
            addMraidToStream(script, stream, fetchedArticle, injectionContextGuid)
            WebResourceResponse("application/javascript", "utf-8", stream)
        } else htmlResponse(HttpResponse.NotFound, contentType = "application/javascript")
    }

    /**
     * Body for the 200-status error pages: a centered paragraph holding the localized "unable to
     * load article" string from localeContext.
     */
    private fun errorHtml(): String =
        """
    <!DOCTYPE html>
    <html>
        <head>
            <title></title>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no'>
            <style>
                p { font: -apple-system-body; text-align: center; margin-top: 8ex; }
            </style>
        </head>
        <body>
            <p>
                ${localeContext.getString(R.string.ui_unable_to_load_article)}
            </p>
        </body>
    </html>
    """

    /**
     * The helpers without the "ok" prefix send real error status codes with an empty body. The
     * "ok" variants all send 200 with the same errorHtml page.
     */
    private fun badRequestResponse(): WebResourceResponse = htmlResponse(HttpResponse.BadRequest)

    private fun internalErrorResponse(): WebResourceResponse =
        htmlResponse(HttpResponse.InternalError)

    private fun notFoundResponse(): WebResourceResponse = htmlResponse(HttpResponse.NotFound)

    private fun okInternalErrorResponse(): WebResourceResponse =
        htmlResponse(HttpResponse.Ok, errorHtml())

    private fun okNotFoundResponse(): WebResourceResponse = htmlResponse(HttpResponse.Ok, errorHtml())

    private fun okBadRequestResponse(): WebResourceResponse =
        htmlResponse(HttpResponse.Ok, errorHtml())

    /**
     * Returning null leaves the WebView to load the URL itself. That happens when the prefix does
     * not match or the parser returns null. Each branch of the when returns a response, or null in
     * the case of an unrecognized URL.
     */
    fun interceptRequest(request: WebResourceRequest): WebResourceResponse? {
        if (request.url.toString().startsWith(getUrlInterceptionPrefix())) {
            Log.debug("Intercepting request for URL: ${request.url}")

            // We handle the following:
            // AppAssets: straight from the assets dir
            // Articles: article HTML
            // ArticleAssets: assets that are loaded by articles
            // Mraid: the MRAID script together with its injection context
            return when (val target = LocalAssetUrlParser.parse(request.url)) {
                is LocalAssetRequestTarget.AppAsset -> {
                    // A null assets dir becomes "", which isInsideDirectory() treats as outside,
                    // giving Not Found.
                    val dir = assetsDir() ?: ""

                    // relative file path
                    val relativePath = target.path

                    // assets directory + relative file path
                    val file = File(dir, relativePath)

                    // Containment is checked before existence, so a relative path such as
                    // "../other/file" that resolves outside the assets directory is reported as
                    // not found even if that file exists.
                    if (!isInsideDirectory(dir, file)) {
                        // Path resolves outside the assets directory; Not Found
                        notFoundResponse()
                    } else if (file.exists()) {
                        // File exists, so stream it
                        NewsLocalFileResponse.Factory.create(
                            file.absolutePath,
                            mimeTypeForFile(request.url),
                            executor,
                            callbackExecutor
                        )
                    } else {
                        // File doesn't exist; Not Found
                        notFoundResponse()
                    }
                }
                is LocalAssetRequestTarget.Article -> {
                    // Article HTML failures, including missing networking, return status 200 with
                    // the errorHtml page instead of an error status.
                    val networking =
                        getNewsNetworking()
                            ?: // News networking isn't available
                            return okBadRequestResponse()

                    when (
                        val result =
                            networking.fetchArticleHtml(
                                target.articleId.publisherId,
                                target.articleId.contentHash
                            )
                    ) {
                        is NewsNetworkingResult.Ok ->
                            WebResourceResponse(
                                result.mimeType,
                                "utf-8",
                                result.content
                            )
                        is NewsNetworkingResult.ContentError ->
                            okInternalErrorResponse()
                        is NewsNetworkingResult.DownloadError ->
                            // Could not retrieve the article
                            okInternalErrorResponse()
                        is NewsNetworkingResult.HttpError ->
                            // Not Found
                            okNotFoundResponse()
                    }
                }
                is LocalAssetRequestTarget.ArticleAsset -> {
                    // Article asset failures use real status codes with empty bodies: 400 for
                    // missing networking, 500 for content and download errors, 404 for HTTP
                    // errors.
                    val networking =
                        getNewsNetworking()
                            ?: // News networking isn't available
                            return badRequestResponse()

                    when (
                        val result =
                            networking.fetchArticleAsset(
                                target.articleId.publisherId,
                                target.articleId.contentHash,
                                target.path
                            )
                    ) {
                        is NewsNetworkingResult.Ok ->
                            WebResourceResponse(result.mimeType, "utf-8", result.content)
                        is NewsNetworkingResult.ContentError ->
                            internalErrorResponse()
                        is NewsNetworkingResult.DownloadError ->
                            // Asset couldn't be downloaded
                            internalErrorResponse()
                        is NewsNetworkingResult.HttpError ->
                            // Not Found
                            notFoundResponse()
                    }
                }
                is LocalAssetRequestTarget.Mraid -> {
                    // No MRAID file gives 500. An article id selects the blocking fetch path. The
                    // elvis falls through to the asynchronous path only when articleId is null,
                    // because the article overload of handleMraid never returns null.
                    mraidFileProvider()?.absoluteFile?.let { mraidFile ->
                        target.articleId?.let { articleId ->
                            handleMraid(
                                mraidFile,
                                articleId.publisherId,
                                articleId.contentHash,
                                target.injectionContextGuid
                            )
                        }
                            ?: handleMraid(mraidFile, target.injectionContextGuid)
                    }
                        ?: // The MRAID JavaScript file isn't available; Internal Error
                        internalErrorResponse()
                }
                // Parser could not classify the URL.
                null ->
                    // Unrecognized URL; not intercepted
                    null
            }
        }

        // Not intercepted
        return null
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. For example, with dir
     * "/data/assets", "/data/assets/../secret" becomes "/data/secret" and fails. Appending the
     * separator stops a sibling such as "/data/assets2/x" from matching on the prefix alone. An
     * IOException from canonicalization counts as outside.
     */
    private fun isInsideDirectory(dir: String, file: File): Boolean {
        // An empty directory (assetsDir() was null) has nothing to contain the file, so it always
        // counts as outside.
        if (dir.isEmpty()) return false
        return try {
            val base = File(dir).canonicalFile
            val candidate = file.canonicalFile
            candidate == base || candidate.path.startsWith(base.path + File.separator)
        } catch (e: java.io.IOException) {
            false
        }
    }

    /**
     * Null whenever Provider.async is null, which each caller turns into a 400 response, or 200
     * for article HTML.
     */
    private fun getNewsNetworking(): NewsNetworking? = Provider.async?.newsNetworking

    /**
     * Read on every call, so a change to the user profile's prefix applies to the next request.
     */
    private fun getUrlInterceptionPrefix(): String = Provider.static.userProfile.urlInterceptionPrefix

    /**
     * Builds a response with an explicit status code and reason phrase, no headers and a UTF-8
     * body; the default empty body gives a zero-length stream. This WebResourceResponse
     * constructor rejects an empty reason phrase and 3xx codes.
     */
    private fun htmlResponse(
        response: HttpResponse,
        body: String = "",
        contentType: String = "text/html"
    ) =
        WebResourceResponse(
            contentType,
            "utf-8",
            response.statusCode,
            response.reasonPhrase,
            mapOf(),
            ByteArrayInputStream(body.toByteArray(Charsets.UTF_8))
        )

    /**
     * Uses the whole request URI string, not the resolved file path, so the extension comes from
     * the URL's path.
     */
    private fun mimeTypeForFile(uri: Uri): String = mimeType(uri.toString(), mimeTypeMap)

    /**
     * Status code and reason phrase pairs passed to htmlResponse; every phrase here is non-empty,
     * as the WebResourceResponse constructor requires.
     */
    sealed interface HttpResponse {
        val statusCode: Int
        val reasonPhrase: String

        data object Ok : HttpResponse {
            override val statusCode: Int = 200
            override val reasonPhrase: String = "OK"
        }

        data object BadRequest : HttpResponse {
            override val statusCode: Int = 400
            override val reasonPhrase: String = "Bad Request"
        }

        data object NotFound : HttpResponse {
            override val statusCode: Int = 404
            override val reasonPhrase: String = "Not Found"
        }

        data object InternalError : HttpResponse {
            override val statusCode: Int = 500
            override val reasonPhrase: String = "Internal Error"
        }
    }
}
