/*
 * Keeps offline DRM licenses for audio assets: ClearKey licenses as Base64 strings in encrypted
 * shared preferences, and Widevine key set ids as files in licenseDirectory, both keyed by the
 * SHA-256 hash of the asset's audioKeyId. downloadLicense reads the Format from the manifest on
 * the background scheduler, picks the DRM scheme from it, then either POSTs to the ClearKey
 * license server or downloads through an OfflineLicenseHelper. localLicense serves playback: a
 * stored ClearKey license wins; otherwise the Widevine key set id is loaded, renewed when either
 * remaining duration is used up, and on failure downloaded again, which is announced on
 * licenseForceRenewed. Disk and network work runs on backgroundExecutor, and Widevine results are
 * delivered on the main-thread executor.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.core.content.edit
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.offline.Download
import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.maggio.library.login.oauth2.createEncryptedPrefs
import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.withExecutorContext
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * context is used only to open the encrypted preferences; licenseDirectory holds both the
 * key-id-named Widevine files and the legacy files named by track guid.
 */
class OfflineLicenseStore(
    context: Context,
    private val licenseDirectory: File,
    private val dataSourceFactory: DataSource.Factory,
    private val drmSessionManagerFactory: DrmSessionManagerFactory,
    private val tokenProvider: TokenProvider,
    private val backgroundExecutor: Executor,
    mainThreadExecutor: Executor,
    internal val urlAsyncFactory: UrlAsyncFactory,
) {
    private val backgroundScheduler = Schedulers.from(backgroundExecutor)
    private val mainThreadScheduler = Schedulers.from(mainThreadExecutor)

    /**
     * Emits a track guid each time widevineKeySetId gives up on the stored license and falls back
     * to a forced download; as a PublishSubject it gives subscribers only events sent after they
     * subscribe.
     */
    private val licenseForceRenewedPublisher: PublishSubject<Guid> = PublishSubject.create()
    val licenseForceRenewed: Observable<Guid> = licenseForceRenewedPublisher.observeOn(UiScheduler.scheduler)

    private val clearKeyStore: SharedPreferences = createEncryptedPrefs(context, "clearkey_key_storage")

    /**
     * Directory creation runs asynchronously on the background executor, and a failure is only
     * logged, so later saves into the directory can still fail.
     */
    init {
        backgroundExecutor.execute {
            if (!licenseDirectory.exists() && !licenseDirectory.mkdirs()) {
                Log.warn { "Could not create license dir: $licenseDirectory" }
            }
        }
    }

    /**
     * Returns null when the asset has no audioKeyId or when nothing has been stored for it.
     */
    internal fun clearKeyLicense(asset: AudioAsset): ByteArray? {
        val key = clearKeyLicenseKey(asset) ?: return null
        val stored = clearKeyStore.getString(key, null) ?: return null
        return Base64.decode(stored, Base64.DEFAULT)
    }

    /**
     * Because the key is derived from the key id alone, two assets with the same audioKeyId share
     * one stored ClearKey license and one Widevine file.
     */
    private fun clearKeyLicenseKey(asset: AudioAsset): String? {
        return asset.audioKeyId?.let { keyId ->
            Helpers.sha256Hash(keyId)
        }
    }

    fun downloadLicense(
        audioAsset: AudioAsset,
        trackGuid: Guid,
        url: URL,
        token: String?,
        licenseRenewal: Boolean = false,
    ): Single<Unit> {
        // The format is wrapped in Optional because an RxJava 2 Single cannot emit null; the null
        // check then happens inside flatMap.
        return Single.fromCallable {
            Optional(formatFromManifest(url))
        }.subscribeOn(backgroundScheduler)
            .flatMap { (format) ->
                val unwrappedFormat = format ?: throw IllegalArgumentException("Did not receive format")
                val scheme = drmScheme(unwrappedFormat, C.CLEARKEY_UUID)
                // A null scheme or any UUID other than Widevine or ClearKey reaches the else
                // branch and fails the Single.
                when (scheme?.uuid) {
                    C.WIDEVINE_UUID -> {
                        // The already parsed format is passed on, so the Widevine path does not
                        // fetch the manifest a second time.
                        downloadWidevineLicense(audioAsset, token, licenseRenewal, trackGuid, url, format).map { Unit }
                    }
                    C.CLEARKEY_UUID -> {
                        // The ClearKey license is fetched from the server URL carried in the DRM
                        // scheme, not from the manifest URL.
                        val licenseServerUrl = scheme?.licenseServerUrl ?: error("No license server URL in DRM scheme")
                        downloadClearKeyLicense(
                            audioAsset,
                            token,
                            licenseRenewal,
                            url = URL(licenseServerUrl),
                        ).map { Unit }
                    }
                    else -> {
                        throw UnsupportedOperationException("Unsupported DRM scheme")
                    }
                }
            }
    }

    /**
     * Does no network work when a license is already stored and no renewal was asked for; either
     * way it completes with Unit.
     */
    private fun downloadClearKeyLicense(
        audioAsset: AudioAsset,
        token: String?,
        licenseRenewal: Boolean,
        url: URL,
    ): Single<Unit> = coroutineSingle(Scopes.main) {
        if (licenseRenewal || clearKeyLicense(audioAsset) == null) {
            // An empty-bodied POST, with a Bearer header only when a token is given; only status
            // 200 is accepted and its body is stored unchanged, while any other status fails the
            // Single.
            val response = urlAsyncFactory.makeMemory(
                UrlDownloadRequest(
                    url = url,
                    method = URLDownload.RequestMethod.POST,
                    headers = token?.let {
                        mapOf("Authorization" to "Bearer $token")
                    },
                    bytesToUpload = ByteArray(size = 0),
                )
            )
            if (response.statusCode == 200) {
                storeClearKeyLicense(audioAsset, response.bytes)
            } else {
                throw Exception("Did not get valid response")
            }
        }
    }

    private fun downloadWidevineLicense(
        asset: AudioAsset,
        token: String?,
        renew: Boolean,
        guid: Guid,
        url: URL,
        knownFormat: Format?
    ): Single<Optional<ByteArray>> {
        // Single.just evaluates its argument at once, so the helper and its DRM session manager
        // are built on the calling thread, before subscribeOn takes effect.
        return Single.just(offlineLicenseHelper(asset, token))
            .map { helper ->
                if (!renew) {
                    // Without renew, any existing key-id file is returned as it is, with no check
                    // of its remaining duration.
                    val persistedLicenseData = widevineKeySetIdBytes(asset = asset)
                    if (persistedLicenseData != null) {
                        RichieErrorReporting.addBreadcrumb("License found on disk, track: $guid")
                        return@map Optional(persistedLicenseData)
                    }
                }

                try {
                    // The download exception is kept so that both a thrown error and a null result
                    // end in a throw, with the original exception preferred.
                    var exception: Exception? = null

                    var licenseData: ByteArray? = null
                    try {
                        RichieErrorReporting.addBreadcrumb("Downloading license, track: $guid")
                        licenseData = downloadWidevineLicense(url, helper, format = knownFormat)
                    } catch (exception2: Exception) {
                        exception = exception2
                        RichieErrorReporting.addBreadcrumb("Failed to download license, track: $guid")
                    }
                    if (licenseData != null) {
                        // If the asset has no audioKeyId there is no file to save into, so the
                        // Single fails even though the license was downloaded.
                        return@map widevineLicenseFile(asset)?.let {
                            Helpers.saveBytesToDisk(it, licenseData)
                            Optional(licenseData)
                        } ?: throw Exception("could not save license file")
                    }
                    throw exception ?: Exception("Could not get license")
                } finally {
                    // Every path through the try releases the helper, including the failing ones.
                    helper.release()
                }
            }.subscribeOn(backgroundScheduler)
            .observeOn(mainThreadScheduler)
    }

    @Throws(DrmSession.DrmSessionException::class)
    private fun downloadWidevineLicense(url: URL, helper: OfflineLicenseHelper, format: Format? = null): ByteArray? {
        // Returns null only when no format was given and the manifest yields none.
        val licenseFormat = format ?: formatFromManifest(url) ?: return null
        return helper.downloadLicense(licenseFormat)
    }

    private suspend fun formatFromManifestAsync(url: URL) = withExecutorContext(backgroundExecutor) {
        formatFromManifest(url)
    }

    private fun widevineKeySetId(guid: Guid, asset: AudioAsset, url: URL): Single<Optional<ByteArray>> {
        // The token is requested first and the license work then runs on the background scheduler,
        // as widevineKeySetIdWithRenewal asserts it is off the main thread.
        return tokenProvider.token(TokenProvider.RequestReason.NoToken(), TokenProvider.TokenRequestTrigger.PROTECTED_AUDIO)
            .observeOn(backgroundScheduler)
            .flatMap {
                RichieErrorReporting.addBreadcrumb("Getting offline license: $guid")

                val (result, exception) = widevineKeySetIdWithRenewal(
                    guid = guid,
                    asset = asset,
                    token = it.value,
                    url = url
                )

                // Only an exception triggers the fallback; when no license exists on disk at all
                // the result is Optional(null), which localLicense turns into an error.
                if (exception != null) {
                    RichieErrorReporting.addBreadcrumb("Getting license failed, attempting to renew: $guid")

                    val downloadLicense = downloadWidevineLicense(asset, it.value, renew = true, guid = guid, url = url, knownFormat = null)

                    // The event is sent when the fallback Single is created, before the new
                    // license has been downloaded and whether or not that download succeeds.
                    licenseForceRenewedPublisher.onNext(guid)

                    downloadLicense
                } else {
                    RichieErrorReporting.addBreadcrumb("Got offline license: $guid")
                    Single.just(Optional(result))
                }
            }
            .observeOn(mainThreadScheduler)
    }

    private fun widevineKeySetIdBytes(asset: AudioAsset): ByteArray? {
        return widevineLicenseFile(asset)?.let { file -> Helpers.loadBytesFromDisk(file) }
    }

    private fun widevineLicenseFile(asset: AudioAsset): File? {
        return asset.audioKeyId?.let { keyId -> File(licenseDirectory, "${Helpers.sha256Hash(keyId)}.license") }
    }

    private fun widevineKeySetIdWithRenewal(guid: Guid, asset: AudioAsset, token: String?, url: URL): Pair<ByteArray?, Exception?> {
        Assertions.assertNotMainThread()

        // The key-id-named file is looked up first; the legacy guid-named file is used only when
        // that one is missing.
        val keyIdBasedBytes = widevineKeySetIdBytes(asset)
        var keySetId: KeySetId? = when {
            keyIdBasedBytes != null -> KeySetId(keyIdBasedBytes, KeySetId.Source.KEY_ID)
            else -> legacyKeySetIdBytes(guid)?.let { KeySetId(it, KeySetId.Source.TRACK) }
        }

        var error: Exception? = null

        keySetId?.let { currentKeySetId ->
            val offlineLicenseHelper = offlineLicenseHelper(asset, token)
            try {
                val durationRemainingSec = offlineLicenseHelper.getLicenseDurationRemainingSec(currentKeySetId.bytes)
                RichieErrorReporting.addBreadcrumb("License duration remaining: ${durationRemainingSec.first} seconds, track: $guid")
                RichieErrorReporting.addBreadcrumb("Playback duration remaining: ${durationRemainingSec.second} seconds, track: $guid")

                // Both durations must be positive; for example 3600 seconds of license left but 0
                // seconds of playback left counts as inactive and triggers renewal.
                val licenseActive = durationRemainingSec.first > 0 && durationRemainingSec.second > 0
                if (!licenseActive) {
                    RichieErrorReporting.addBreadcrumb("Renewing license: $guid")

                    // A key-id license is renewed through the helper, while a legacy file is
                    // deleted and a new license downloaded, which is then saved under the key-id
                    // name, moving the track off the legacy naming.
                    val renewedKeySetId = if (currentKeySetId.source != KeySetId.Source.TRACK) {
                        offlineLicenseHelper.renewLicense(currentKeySetId.bytes)
                    } else {
                        // Legacy file, delete it
                        legacyLicenseFile(guid).delete()
                        downloadWidevineLicense(url, offlineLicenseHelper, format = null)
                    }

                    // The exception is caught below and keySetId keeps its old value, so the
                    // caller gets the old bytes together with the error.
                    if (renewedKeySetId == null) {
                        throw Exception("could not renew license")
                    }
                    keySetId = KeySetId(renewedKeySetId, KeySetId.Source.KEY_ID)

                    val updatedDurationRemaining = offlineLicenseHelper.getLicenseDurationRemainingSec(renewedKeySetId)
                    RichieErrorReporting.addBreadcrumb("Updated license duration remaining: ${updatedDurationRemaining.first} seconds, track: $guid")
                    RichieErrorReporting.addBreadcrumb("Updated playback duration remaining: ${updatedDurationRemaining.second} seconds, track: $guid")

                    // Without an audioKeyId the renewed id is not persisted, yet it is still
                    // returned for this call.
                    widevineLicenseFile(asset)?.let {
                        Helpers.saveBytesToDisk(it, renewedKeySetId)
                    }
                }
            } catch (exception: Exception) {
                error = exception
            } finally {
                offlineLicenseHelper.release()
            }
        }

        // Gives (null, null) when no license was found on disk.
        return Pair(keySetId?.bytes, error)
    }

    fun forceRenewLicenses(tracksAndDownloads: Collection<Pair<Track, Download>>): Single<Unit> {
        // One token is fetched and shared by every track; the zipped Single fails as soon as any
        // of the renewals fails.
        return tokenProvider.token(
            TokenProvider.RequestReason.NoToken(),
            TokenProvider.TokenRequestTrigger.PROTECTED_AUDIO,
        ).flatMap { token ->
            val licenseDownloadCompletables = tracksAndDownloads.map { (track, download) ->
                downloadLicense(
                    audioAsset = track.audioAsset,
                    trackGuid = track.guid,
                    url = URL(download.request.uri.toString()),
                    token = token.value,
                    licenseRenewal = true,
                )
            }

            Single.zip(licenseDownloadCompletables) { _ ->
                Log.debug { "Licenses renewed" }
                Unit
            }
        }
    }

    /**
     * Legacy files are named by the track guid rather than by the hashed key id, so they can be
     * found only through the track.
     */
    private fun legacyLicenseFile(guid: Guid) = File(licenseDirectory, "$guid.license")
    private fun legacyKeySetIdBytes(guid: Guid) = Helpers.loadBytesFromDisk(legacyLicenseFile(guid))

    private fun formatFromManifest(url: URL): Format? {
        return formatFromManifest(dataSourceFactory, url)
    }

    private fun offlineLicenseHelper(asset: AudioAsset, token: String?): OfflineLicenseHelper {
        val drmSessionManager = drmSessionManagerFactory.drmSessionManager(asset, token, C.WIDEVINE_UUID)
        // The cast throws ClassCastException if the factory returns any other DrmSessionManager
        // implementation.
        return OfflineLicenseHelper(drmSessionManager as DefaultDrmSessionManager, DrmSessionEventListener.EventDispatcher())
    }

    /**
     * Does nothing when the asset has no audioKeyId.
     */
    private fun removeClearKeyLicense(asset: AudioAsset) {
        clearKeyLicenseKey(asset)?.let { key ->
            clearKeyStore.edit {
                remove(key)
            }
        }
    }

    /**
     * An asset without audioKeyId is logged and its license bytes dropped.
     */
    internal fun storeClearKeyLicense(asset: AudioAsset, bytes: ByteArray) {
        val key = clearKeyLicenseKey(asset)
        if (key == null) {
            Log.warn { "Invalid key id in asset: $asset" }
            return
        }
        val stored = Base64.encodeToString(bytes, Base64.DEFAULT)
        clearKeyStore.edit {
            putString(key, stored)
        }
    }

    fun removeLicense(track: Track) {
        // Runs asynchronously with no result; the ClearKey entry is removed before the check, and
        // both Widevine file names are deleted when either of them exists.
        backgroundExecutor.execute {
            removeClearKeyLicense(track.audioAsset)

            val keyIdLicenseBytes = widevineKeySetIdBytes(track.audioAsset)
            val legacyLicenseBytes = legacyKeySetIdBytes(track.guid)

            val hasKeyBasedOfflineLicense = keyIdLicenseBytes != null
            val hasLegacyOfflineLicense = legacyLicenseBytes != null
            if (!hasKeyBasedOfflineLicense && !hasLegacyOfflineLicense) {
                Log.warn { "No license found for track: $track" }
                return@execute
            }

            widevineLicenseFile(track.audioAsset)?.delete()
            legacyLicenseFile(track.guid).delete()
        }
    }

    fun localLicense(url: URL, trackGuid: Guid, audioAsset: AudioAsset): Single<LocalLicense> = coroutineSingle(Scopes.main) {
        // The manifest is parsed first, so if no format can be read this fails even when a license
        // is stored.
        val format = formatFromManifestAsync(url) ?: throw Exception("No format available")
        val asset = audioAsset
        // A stored ClearKey license takes precedence over any Widevine license for the same asset.
        val clearKeyLicense = clearKeyLicense(asset)
        if (clearKeyLicense != null) {
            return@coroutineSingle LocalLicense(format, C.CLEARKEY_UUID, clearKeyLicense)
        }
        val license = widevineKeySetId(trackGuid, asset, url).valueOrThrow().value
        LocalLicense(format, C.WIDEVINE_UUID, license ?: error("No license found"))
    }
}
