package fi.selbenix.common.urldownload

import android.content.Context
import fi.selbenix.common.UserAgent
import java.io.File
import org.chromium.net.CronetEngine
import org.chromium.net.CronetProvider

object CronetFactory {
    /** Where and how large a Cronet HTTP disk cache is. */
    data class CacheConfig(val path: File, val cacheSize: Long)

    /**
     * An engine of the first working Cronet provider, with HTTP/2 and QUIC, the app's user agent,
     * and a disk cache when cacheConfig is given (else an in-memory one). certificatePinningDisabled lets user-installed trust anchors
     * bypass pinning, for debugging through a proxy.
     */
    @JvmStatic
    fun create(context: Context, certificatePinningDisabled: Boolean, cacheConfig: CacheConfig?): CronetEngine {
        // A provider whose check fails (e.g. Play services that aren't set up) counts as disabled.
        val provider = CronetProvider.getAllProviders(context).firstOrNull { runCatching { it.isEnabled }.getOrDefault(false) }
        val builder = (provider?.createBuilder() ?: CronetEngine.Builder(context))
            .enableHttp2(true)
            .enableQuic(true)
            .enablePublicKeyPinningBypassForLocalTrustAnchors(certificatePinningDisabled)
        UserAgent.getUserAgent(context)?.let { builder.setUserAgent(it) }
        if (cacheConfig != null && (cacheConfig.path.isDirectory || cacheConfig.path.mkdirs())) {
            builder.setStoragePath(cacheConfig.path.absolutePath)
            builder.enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, cacheConfig.cacheSize)
        } else {
            builder.enableHttpCache(CronetEngine.Builder.HTTP_CACHE_IN_MEMORY, DEFAULT_MEMORY_CACHE_SIZE)
        }
        return builder.build()
    }

    private const val DEFAULT_MEMORY_CACHE_SIZE = 1024L * 1024L
}
