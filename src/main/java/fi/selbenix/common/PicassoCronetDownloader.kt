/*
 * Stores a nullable URL as a plain string in kotlinx.serialization formats, turning any text that
 * cannot be read back as a URL into null.
 */
package fi.selbenix.common

import android.content.Context
import com.squareup.picasso.Downloader
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.CronetFactory
import java.io.IOException
import java.net.HttpURLConnection
import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Okio
import org.chromium.net.CronetEngine

public class PicassoCronetDownloader(
    private val cronetEngine: CronetEngine,
    private val networkStateProvider: NetworkStateProvider
) : Downloader {

    public companion object {
        public fun create(
            context: Context,
            networkStateProvider: NetworkStateProvider,
            cacheDirName: String = "picasso-cache-2"
        ): PicassoCronetDownloader {
            // Building the cache directory and engine must happen off the main thread.
            Assertions.assertNotMainThread()

            val cacheDir = context.cacheDir(cacheDirName)

            val cronetEngine = CronetFactory.create(
                context,
                false,
                CronetFactory.CacheConfig(
                    cacheDir,
                    cacheDir.calculateDiskCacheSize()
                )
            )

            return create(networkStateProvider, cronetEngine)
        }

        public fun create(networkStateProvider: NetworkStateProvider, cronetEngine: CronetEngine): PicassoCronetDownloader =
            PicassoCronetDownloader(cronetEngine, networkStateProvider)

        /**
         * Only removes the legacy directory when it exists, so calling it again does nothing.
         */
        public fun deleteLegacyPicassoCache(context: Context) {
            val cacheDir = context.legacyCacheDir()
            if (cacheDir.exists()) {
                Helpers.deleteDirectory(cacheDir)
            }
        }
    }

    /**
     * Offline, the cache is always allowed. Online, it is skipped only for no-cache without
     * only-if-cached. For example, noCache=true with onlyIfCached=false gives false, while
     * noCache=true with onlyIfCached=true gives true.
     */
    private fun CacheControl.useCaches(): Boolean {
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            return true
        }

        val noCache = noCache()
        val onlyIfCached = onlyIfCached()

        return !noCache || onlyIfCached
    }

    @Throws(IOException::class)
    override fun load(request: Request): Response {
        val connection = cronetEngine.openConnection(request.url().url()) as HttpURLConnection
        // The cache flag has to be set before connect, since HttpURLConnection rejects it once
        // connected.
        connection.useCaches = request.cacheControl().useCaches()

        connection.connect()

        val responseCode = connection.responseCode

        // Redirect codes (3xx) count as failures here too, so Picasso sees an IOException carrying
        // the status code and message.
        if (responseCode >= 300) {
            connection.disconnect()
            val message = connection.responseMessage
            throw IOException("HTTP $responseCode: $message")
        }

        // A missing or non-numeric content-length header gives 0, and a parse failure is logged
        // rather than thrown.
        val contentLength = runCatching {
            connection.getHeaderField("content-length")?.toLong()
        }
            .onFailure { reason ->
                Log.warn(reason)
            }
            .getOrNull()
            ?: 0L

        val builder = Response.Builder()

        // The body reads lazily from the connection's input stream. The media type is null if the
        // header is absent or unparsable. The protocol is always reported as HTTP_2 and the
        // message as empty.
        return builder.body(
            ResponseBody.create(
                runCatching {
                    connection.getHeaderField("content-type")?.let { MediaType.parse(it) }
                }
                    .onFailure { reason ->
                        Log.warn(reason)
                    }
                    .getOrNull(),
                contentLength,
                Okio.buffer(Okio.source(connection.inputStream))
            )
        )
            .request(request)
            .protocol(Protocol.HTTP_2)
            .code(responseCode)
            .message("")
            .build()
    }

    /**
     * Failures while shutting down the engine are logged and swallowed, so shutdown never throws.
     */
    override fun shutdown() {
        val result = runCatching {
            cronetEngine.shutdown()
        }

        result.onFailure { reason ->
            Log.warn(reason)
        }
    }
}
