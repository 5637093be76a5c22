/*
 * Tracks each audiobook track's download state by guid in a map that is updated from offline track
 * events and can be seeded from the persisted download index. Events go through setState, which
 * stores the new state and then emits the guid on stateChanged, so observers read the fresh value
 * with state. loadStates writes to the same map directly and emits nothing. A track with no entry
 * reads as None.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadIndex

import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class TrackStates(
    private val downloadIndex: DownloadIndex,
    private val offlineTrackEventsObservable: Observable<OfflineTrackEvent>
) {
    private val trackStates = mutableMapOf<Guid, TrackState>()
    private val stateChangedSubject = PublishSubject.create<Guid>()
    val stateChanged: Observable<Guid> = stateChangedSubject
    private var isLoadingStates = false

    init {
        offlineTrackEventsObservable.subscribeBy(onNext = {
            when (it) {
                is OfflineTrackEvent.Queued -> setState(it.trackGuid, TrackState.Queued)
                is OfflineTrackEvent.Progress -> {
                    val state = TrackState.Downloading(
                        downloadedBytes = it.downloadedBytes,
                        contentLength = it.contentLength
                    )

                    setState(it.trackGuid, state)
                }

                is OfflineTrackEvent.Downloaded -> {
                    setState(it.trackGuid, TrackState.Downloaded)
                }

                is OfflineTrackEvent.DownloadFailed -> {
                    setState(it.trackGuid, TrackState.Failed(it.error))
                }

                is OfflineTrackEvent.Deleted -> {
                    setState(it.trackGuid, TrackState.None)
                }
            }
        }).ignoreDisposable()
    }

    private fun setState(guid: Guid, state: TrackState) {
        trackStates[guid] = state
        // The state is stored before the emit so a subscriber that calls state with the emitted
        // guid already sees the new value.
        stateChangedSubject.onNext(guid)
    }

    fun loadStates(trackGuids: List<Guid>) {
        Assertions.assertNotMainThread()

        Log.debug { "Loading on-disk states for ${trackGuids.size} tracks" }
        // The flag is set and never cleared, so only the first call reads the index; later calls
        // only log.
        if (!isLoadingStates) {
            isLoadingStates = true
            trackGuids.forEach { trackGuid ->
                val download = (downloadIndex as DefaultDownloadIndex).getDownload(trackGuid.toString())
                // Only completed downloads are recorded; a null download or any other state leaves
                // the entry unchanged.
                if (download?.state == Download.STATE_COMPLETED) {
                    trackStates[trackGuid] = TrackState.Downloaded
                }
            }
        }
    }

    fun state(trackGuid: Guid): TrackState = trackStates[trackGuid] ?: TrackState.None

}
