/*
 * Builds Media3 media items for audiobook tracks, playing from the download index when a track's
 * download is completed and streaming it otherwise. The public mediaItem must be called on the
 * main thread; it looks up the track there, then does the rest on the background executor. MP3
 * items are built straight from a URI. DASH items get a license from the offline store when
 * downloaded, or a fetched playback URL plus a manifest format when streamed. The shared builder
 * extension adds DRM configuration, and each result is wrapped with its audio asset and any
 * offline license.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.Download.STATE_COMPLETED
import androidx.media3.exoplayer.offline.DownloadIndex
import fi.selbenix.booklibraryui.feed.AudioFormat
import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.URL
import java.util.concurrent.Executor

/**
 * DRM configuration is added only when the asset has DRM, and such callers must pass a format or
 * requireNotNull throws IllegalArgumentException.
 */
internal fun MediaItem.Builder.addAudioAssetAndDrmIfRequired(
    track: Track,
    format: Format? = null,
    offlineLicense: LocalLicense? = null
): MediaItem.Builder {
    val builder = this

    if (track.audioAsset.hasDrm) {
        requireNotNull(format) { "Format is required for items with DRM" }
        // Without an offline license, as when streaming, the scheme falls back to ClearKey; with
        // one, the license's own scheme is used.
        val drmUuid = offlineLicense?.scheme ?: C.CLEARKEY_UUID
        // If drmScheme returns null, no DRM configuration is set and the builder is returned as it
        // came in.
        drmScheme(format, drmUuid)?.let { scheme ->
            builder.setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(scheme.uuid).apply {
                    // Widevine offline playback needs the stored key set
                    if (offlineLicense?.scheme == C.WIDEVINE_UUID) {
                        // copyOf gives the configuration its own array, so later changes to the
                        // stored license bytes do not reach it.
                        setKeySetId(offlineLicense?.licenseBytes?.copyOf())
                    }
                }.build()
            )
        }
    }

    return builder
}

class MediaItemProvider(
    private val trackStore: TrackStore,
    private val downloadIndex: DownloadIndex,
    private val playbackUrlFetch: PlaybackUrlFetch,
    private val offlineLicenseStore: OfflineLicenseStore,
    private val backgroundExecutor: Executor,
    private val dataSourceFactory: DataSource.Factory,
) {

    /**
     * A missing track gives a TrackNotFound error through the Single rather than a throw. Only the
     * store lookup runs on the calling thread.
     */
    fun mediaItem(trackGuid: Guid, sessionToken: String?): Single<MediaItemWrapper> {
        Assertions.assertMainThread()
        return trackStore.track(trackGuid)?.let { track ->
            Single.just(track)
                .observeOn(Schedulers.from(backgroundExecutor))
                .flatMap { mediaItem(it, sessionToken) }
        } ?: Single.error(AudiobooksError.TrackNotFound(trackGuid))
    }

    private fun mediaItem(track: Track, sessionToken: String?): Single<MediaItemWrapper> {
        // Downloads are keyed by the track guid string. Only STATE_COMPLETED counts as offline;
        // queued, running or failed downloads fall through to streaming.
        val download = downloadIndex.getDownload(track.guid.toString())
        return if (download != null && download.state == STATE_COMPLETED) {
            RichieErrorReporting.addBreadcrumb("Media item is downloaded: ${track.guid}")
            offlineMediaItem(track, download)
        } else {
            RichieErrorReporting.addBreadcrumb("Media item is streaming: ${track.guid}")
            streamingMediaItem(track, sessionToken)
        }
    }

    private fun offlineMediaItem(
        track: Track,
        download: Download
    ): Single<MediaItemWrapper> {
        return when (track.audioAsset.audioFormat) {
            AudioFormat.MP3 -> {
                Single.fromCallable {
                    val item = download.request.toMediaItem().buildUpon()
                        .addAudioAssetAndDrmIfRequired(track)
                        .build()
                    MediaItemWrapper(item, track.audioAsset, null)
                }
            }
            AudioFormat.DASH -> {
                // Starting from Unit and flat-mapping delays the call to offlineLicense until
                // subscription, instead of making it while the chain is assembled.
                Single.just(Unit)
                    .flatMap { offlineLicense(track, download) }
                    .map { offlineLicense -> offlineMediaItemWrapper(download, track, offlineLicense) }
            }
        }
    }

    private fun offlineLicense(track: Track, download: Download): Single<Optional<LocalLicense>> {
        return if (track.audioAsset.hasDrm) {
            // The manifest URL is the URI the download was originally requested with.
            val manifestUrl = URL(download.request.uri.toString())
            offlineLicenseStore.localLicense(manifestUrl, track.guid, track.audioAsset)
                .map { Optional(it) }
        } else {
            // Assets without DRM yield an empty Optional, so the wrapper gets a null license and
            // no format is passed to the builder.
            Single.just(Optional(null))
        }
    }

    private fun offlineMediaItemWrapper(download: Download, track: Track, optional: Optional<LocalLicense>): MediaItemWrapper {
        // Destructuring unwraps the Optional, so offlineLicense is null when no license was found.
        val (offlineLicense) = optional
        val item = download.request.toMediaItem().buildUpon()
            .addAudioAssetAndDrmIfRequired(track, offlineLicense?.format, offlineLicense)
            .build()
        return MediaItemWrapper(item, track.audioAsset, offlineLicense)
    }

    private fun streamingMediaItem(track: Track, sessionToken: String?): Single<MediaItemWrapper> {
        return when (track.audioAsset.audioFormat) {
            AudioFormat.MP3 -> {
                Single.fromCallable {
                    val mediaItem = MediaItem.Builder().apply {
                        val audioAssetUrl = track.audioAsset.url.toAndroidUri().buildUpon()
                        if (sessionToken != null) {
                            // The session token is added as a "token" query parameter only when it
                            // is non-null; otherwise the asset URL is used unchanged.
                            audioAssetUrl.appendQueryParameter("token", sessionToken)
                        }
                        setUri(Uri.parse(audioAssetUrl.build().toString()))
                    }
                        .addAudioAssetAndDrmIfRequired(track)
                        .build()
                    MediaItemWrapper(mediaItem, track.audioAsset, null)
                }
            }

            AudioFormat.DASH -> {
                // observeOn makes dashMediaItem, and so formatFromManifest with the data source
                // factory, run on the background executor whatever thread the fetched URL arrives
                // on.
                playbackUrlFetch.playbackUrl(track.audioAsset.url, sessionToken)
                    .observeOn(Schedulers.from(backgroundExecutor))
                    .map { playbackUrl -> dashMediaItem(track, playbackUrl) }
            }
        }
    }

    private fun dashMediaItem(track: Track, playbackUrl: URL): MediaItemWrapper {
        val manifestFormat = formatFromManifest(dataSourceFactory, playbackUrl)
        val mediaItem = MediaItem.Builder().apply {
            setUri(Uri.parse(playbackUrl.toString()))
        }
            .addAudioAssetAndDrmIfRequired(track, manifestFormat)
            .build()
        // Streamed DASH items never carry a local license, even when the asset has DRM.
        return MediaItemWrapper(mediaItem, track.audioAsset, null)
    }

}
