/*
 * Builds Media3 DRM session managers for audiobook assets and decides where each manager gets its
 * license from. drmSessionManager tries three sources in order: a locally stored ClearKey license,
 * then a ClearKey license cached in memory under the asset's key id, then a license-server
 * callback. drmSessionManagerProvider wraps that call so the player can ask for a manager when it
 * needs one. The same cache map is kept across calls and handed to the server callback.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.common.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class DrmSessionManagerFactory(
    private val externalUrlProvider: ExternalUrlProvider,
    private val httpDataSourceFactory: HttpDataSource.Factory,
) {
    /**
     * In-memory cache of ClearKey licenses, keyed by the audio asset's key id.
     */
    private val clearKeyLicenseCache = ConcurrentHashMap<String, ByteArray>()

    fun drmSessionManager(
        audioAsset: AudioAsset,
        token: String?,
        scheme: UUID,
        license: LocalLicense? = null,
    ): DrmSessionManager {
        // See if we have this in our in memory cache hit
        val cachedLicense = clearKeyLicenseCache[audioAsset.audioKeyId].takeIf { scheme == C.CLEARKEY_UUID }

        // A stored ClearKey license wins over the cache. The cache only counts for ClearKey,
        // because cachedLicense is null for any other scheme. The second value of the pair is
        // offline license bytes for setMode; it stays null for ClearKey, whose bytes
        // LocalMediaDrmCallback hands out directly.
        val callbackAndLicense: Pair<MediaDrmCallback, ByteArray?> = when {
            license?.scheme == C.CLEARKEY_UUID -> {
                Log.debug { "Using local ClearKey license" }
                LocalMediaDrmCallback(license.licenseBytes) to null
            }
            cachedLicense != null -> {
                Log.debug { "Using memory-cached ClearKey license" }
                LocalMediaDrmCallback(cachedLicense) to null
            }
            else -> {
                // Any local license that is not ClearKey, such as Widevine, ends up here. Its
                // bytes travel as the pair's second value, and setMode below makes the session
                // play with them.
                if (license != null) {
                    Log.debug { "Playing local Widevine content" }
                }

                // The wrapping callback gets the same cache map that this factory reads from.
                val mediaAssetMediaDrmCallback = HttpMediaDrmCallback(
                    externalUrlProvider.licenseUrl?.toString(),
                    httpDataSourceFactory,
                ).let { MediaAssetServiceDrmCallback(audioAsset, token, it, clearKeyLicenseCache) }

                mediaAssetMediaDrmCallback to license?.licenseBytes
            }
        }
        val (mediaDrmCallback, localLicense) = callbackAndLicense

        // Builds a single-session manager with empty key request parameters. Clear samples may
        // play before keys load, and load errors follow the default policy.
        val builder = DefaultDrmSessionManager.Builder()
        builder.setMultiSession(false)
        builder.setKeyRequestParameters(HashMap())
        builder.setUuidAndExoMediaDrmProvider(scheme, FrameworkMediaDrm.DEFAULT_PROVIDER)
        builder.setPlayClearSamplesWithoutKeys(true)
        builder.setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy())

        // setMode must be set before the manager acquires any session, so it is applied right
        // after build.
        return builder.build(mediaDrmCallback).apply {
            if (localLicense != null) {
                setMode(DefaultDrmSessionManager.MODE_PLAYBACK, localLicense)
            }
        }
    }

    /**
     * The provider builds a new manager from the captured arguments on every call and ignores the
     * media item it receives. Here token comes before audioAsset, the reverse of
     * drmSessionManager.
     */
    fun drmSessionManagerProvider(
        token: String?,
        audioAsset: AudioAsset,
        scheme: UUID,
        license: LocalLicense?,
    ): DrmSessionManagerProvider = DrmSessionManagerProvider {
        drmSessionManager(audioAsset, token, scheme, license)
    }
}
