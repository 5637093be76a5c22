/*
 * Manages offline downloads of audiobook tracks. For each track it resolves a playback URL: MP3
 * URLs are used directly, and DASH URLs come from playbackUrlFetch. It fetches a DRM license where
 * needed, then registers the URL with the media3 DownloadManager. Pending resolve chains are
 * grouped by download key and then by track guid, so cancelDownload can dispose them. Each chain
 * removes its own entry when it ends. Queued, DownloadFailed and Deleted events go through one
 * subject, which the DownloadListener also receives, and subscribers see them on the constructor's
 * scheduler.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import fi.selbenix.booklibraryui.feed.AudioFormat
import fi.selbenix.common.Guid
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.net.URL

class OfflineTrackManager(
    private val downloadManager: DownloadManager,
    private val playbackUrlFetch: PlaybackUrlFetch,
    private val offlineLicenseStore: OfflineLicenseStore,
    scheduler: Scheduler
) {
    /**
     * Backed by a PublishSubject, so a subscriber gets only events emitted after it subscribes.
     */
    val offlineTrackEvents: Observable<OfflineTrackEvent>

    private val offlineTrackEventsPublisher = PublishSubject.create<OfflineTrackEvent>()
    /**
     * Holds only in-flight URL and license chains. Entries leave in doFinally, and
     * checkDisposables drops an inner map once it is empty.
     */
    private val downloadDisposables = mutableMapOf<String, MutableMap<Guid, Disposable>>()

    init {
        offlineTrackEvents = offlineTrackEventsPublisher
            .observeOn(scheduler)
        val listener = DownloadListener(offlineTrackEventsPublisher, scheduler)
        downloadManager.addListener(listener)
    }

    /**
     * Does nothing for an unknown key, and removes the outer entry only when no chains remain
     * under it.
     */
    private fun checkDisposables(downloadKey: String) {
        val downloadDisposableList = downloadDisposables[downloadKey] ?: return
        if (downloadDisposableList.isEmpty()) {
            downloadDisposables.remove(downloadKey)
        }
    }

    /**
     * An unknown key yields an empty list, so the call is a no-op. Downloads already handed to
     * downloadManager are not touched here.
     */
    fun cancelDownload(downloadKey: String) {
        // A copy: each dispose runs doFinally, which removes its entry from this map.
        val disposables = downloadDisposables[downloadKey]?.values?.toList() ?: listOf()
        for (disposable in disposables) {
            disposable.dispose()
        }
        checkDisposables(downloadKey)
    }

    /**
     * Uses the guid string as the download id, the same id that download passes to
     * DownloadRequest.Builder.
     */
    fun delete(tracks: List<Track>) {
        for (track in tracks) {
            downloadManager.removeDownload(track.guid.toString())
            offlineLicenseStore.removeLicense(track)
            offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Deleted(track.guid))
        }
    }

    /**
     * With an empty list it returns before any Queued event or map entry is created.
     */
    fun download(downloadKey: String, tracks: List<Track>, drmToken: String?) {
        if (tracks.isEmpty()) return

        for (track in tracks) {
            offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Queued(track.guid))
        }

        // Only one track per audio key fetches a license
        val drmEnabledGuids = tracks
            .distinctBy { it.audioAsset.audioKeyId }
            .associateBy { it.guid }

        val disposables = tracks.mapNotNull { track ->
            var finished = false
            val playbackUrlResolveSingle = when (track.audioAsset.audioFormat) {
                AudioFormat.MP3 -> {
                    val uriWithAuth = track.audioAsset.url
                        .toAndroidUri()
                        .buildUpon()
                        .apply {
                            // A null drmToken leaves the URL unchanged; otherwise the token
                            // becomes a "token" query parameter.
                            drmToken?.let { token -> this.appendQueryParameter("token", token) }
                        }
                        .build()
                    Single.just(listOf(URL(uriWithAuth.toString())))
                }
                // For DASH the token is handed to the fetch rather than appended to the URL.
                AudioFormat.DASH -> playbackUrlFetch.playbackUrls(
                    listOf(track.audioAsset.url),
                    drmToken
                )
            }
            // Only the first resolved URL is used. An empty list makes urls[0] throw, which ends
            // in onError.
            val disposable = playbackUrlResolveSingle
                .flatMap { urls ->
                    val playbackUrl = urls[0]
                    // Example: tracks A and B share audioKeyId k, and C has j. distinctBy keeps A
                    // and C, so B skips the license download even when hasDrm is true.
                    if (track.audioAsset.hasDrm && drmEnabledGuids.containsKey(track.guid)) {
                        offlineLicenseStore.downloadLicense(
                            track.audioAsset,
                            track.guid,
                            playbackUrl,
                            drmToken
                        ).map { playbackUrl }
                    } else {
                        Single.just(playbackUrl)
                    }
                }
                .doFinally {
                    finished = true
                    downloadDisposables[downloadKey]?.remove(track.guid)
                    checkDisposables(downloadKey)
                }
                .subscribeBy(
                    onError = {
                        for (tr in tracks) {
                            // A failure in any one track's chain reports DownloadFailed for every
                            // track in the batch.
                            offlineTrackEventsPublisher.onNext(
                                OfflineTrackEvent.DownloadFailed(
                                    tr.guid,
                                    it
                                )
                            )
                        }
                    },
                    onSuccess = { url ->
                        downloadManager.addDownload(DownloadRequest
                            .Builder(track.guid.toString(), url.toAndroidUri())
                            .build())
                        downloadManager.resumeDownloads()
                    }
                )
            if (finished) null else track.guid to disposable
        }

        // Adds to any earlier map stored under this key. Chains that already finished while
        // subscribing are left out.
        if (disposables.isNotEmpty()) {
            downloadDisposables.getOrPut(downloadKey) { mutableMapOf() }.putAll(disposables)
        }
    }

    /**
     * Looks up download records on the io scheduler and skips tracks that have none. It then
     * switches to UiScheduler before asking offlineLicenseStore to renew the remaining tracks.
     */
    fun forceRenewLicenses(tracks: Collection<Track>): Single<Unit> {
        return Single.fromCallable {
            tracks.mapNotNull { track ->
                downloadManager.downloadIndex.getDownload(track.guid.toString())?.let {
                    track to it
                }
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(UiScheduler.scheduler)
            .flatMap { offlineLicenseStore.forceRenewLicenses(it) }
    }
}
