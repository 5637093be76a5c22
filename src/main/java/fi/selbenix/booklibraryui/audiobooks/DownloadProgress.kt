/*
 * Derives a DownloadProgress stream for a set of tracks from their TrackStore states. The first
 * value comes from the current states, and when it is final the stream completes or errors at
 * once. Otherwise each trackStateChanged event for one of the tracks re-reads every track's state,
 * compares the changed track with the previous snapshot, and emits per-track completion, total
 * byte progress, AllTracksDownloaded or an error.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Mutable
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

sealed class DownloadProgress {
    object Waiting : DownloadProgress()
    data class Progress(
        val bytesDownloaded: Long,
        val bytesExpected: Long
    ) : DownloadProgress()
    data class TrackDownloaded(val track: Track) : DownloadProgress()
    data class DownloadFailed(val error: Throwable) : DownloadProgress()
    object AllTracksDownloaded : DownloadProgress()
}

/**
 * Shared by every call to progress; a subscription is removed, which also disposes it, only once
 * its tracks all finish or one fails.
 */
private val disposeBag by lazy { CompositeDisposable() }

fun progress(
    trackStore: TrackStore,
    tracks: List<Guid>,
): CurrentValueObservable<DownloadProgress> {
    val states = progressStates(tracks, trackStore)
    val initialProgress = initialProgress(trackStore, states)
    val progressRelay = BehaviorSubject.createDefault(initialProgress)

    // An empty track list lands here too, because all over an empty map is true.
    if (initialProgress is DownloadProgress.AllTracksDownloaded) {
        progressRelay.onComplete()
        return CurrentValueObservable(progressRelay)
    }

    if (initialProgress is DownloadProgress.DownloadFailed) {
        progressRelay.onError(initialProgress.error)
        return CurrentValueObservable(progressRelay)
    }

    // The holder lets the subscriber reach its own disposable, which exists only after subscribe
    // returns.
    val trackStateChangedDisposable = Mutable<Disposable?>()
    var previousStates = states
    val disposable = trackStore.trackStateChanged.filter { guid -> guid in tracks }
        .subscribe { guid ->
            val states = progressStates(tracks, trackStore)
            val state = states[guid]
            val prevState = previousStates[guid]

            when (state) {
                is TrackState.None -> {
                    // Do nothing
                }

                is TrackState.Downloaded -> {
                    // A track going straight from Queued or None to Downloaded emits no
                    // TrackDownloaded, since only a Downloading previous state counts.
                    if (prevState is TrackState.Downloading) {
                        trackStore.track(guid)
                            ?.let { progressRelay.onNext(DownloadProgress.TrackDownloaded(it)) }
                    }

                    // Completing ends the stream, so the subscription is then removed from
                    // disposeBag to stop further state events.
                    if (states.values.all { it is TrackState.Downloaded }) {
                        progressRelay.onNext(DownloadProgress.AllTracksDownloaded)
                        progressRelay.onComplete()
                        trackStateChangedDisposable.value?.also { disposeBag.remove(it) }
                    }
                }

                is TrackState.Queued -> {
                    // Do nothing
                }

                is TrackState.Downloading -> {
                    val totalProgress = totalProgress(trackStore, states)
                    progressRelay.onNext(totalProgress)
                }

                is TrackState.Failed -> {
                    // An error ends the relay and later emissions are dropped, so the subscription
                    // is removed as well.
                    progressRelay.onError(state.error)
                    trackStateChangedDisposable.value?.also { disposeBag.remove(it) }
                }

                null -> Log.warn { "No state for guid: $guid" }
            }
            previousStates = states
        }

    trackStateChangedDisposable.value = disposable
    disposeBag.add(disposable)

    return CurrentValueObservable(progressRelay)
}

/**
 * Keeps the order of trackGuids; duplicate guids collapse into one entry.
 */
private fun progressStates(
    trackGuids: List<Guid>,
    trackStore: TrackStore,
): Map<Guid, TrackState> =
    trackGuids.associateWithTo(mutableMapOf(), trackStore::state)

private fun initialProgress(
    trackStore: TrackStore,
    states: Map<Guid, TrackState>,
): DownloadProgress {
    // Order of checks matters: all downloaded wins over any failure, the first Failed in track
    // order supplies the error, and with nothing failed or downloading the result is Waiting.
    return if (states.all { it.value is TrackState.Downloaded }) {
        DownloadProgress.AllTracksDownloaded
    } else if (states.any { it.value is TrackState.Failed }) {
        val error = states.values.filterIsInstance<TrackState.Failed>().first().error
        DownloadProgress.DownloadFailed(error)
    } else if (states.any { it.value is TrackState.Downloading }) {
        totalProgress(trackStore, states)
    } else {
        DownloadProgress.Waiting
    }
}

private fun totalProgress(
    trackStore: TrackStore,
    states: Map<Guid, TrackState>,
): DownloadProgress.Progress {
    // Folds from zero over every track; Queued, None and Failed tracks add their known byteLength
    // to bytesExpected but nothing to bytesDownloaded, so a Queued track of 50 bytes raises only
    // the expected total by 50.
    return states.entries.fold(
        DownloadProgress.Progress(0L, 0L),
    ) { totalProgress, (guid, state) ->
        val track = trackStore.track(guid)
        // An unknown length counts as 0 unless a download in progress reports its contentLength.
        // Example: Downloaded 100 bytes plus Downloading 30 of contentLength 200 with byteLength 0
        // gives Progress(downloaded 130, expected 300). A queued track of unknown length adds 0 to the
        // total.
        var trackByteLength = track?.byteLength ?: 0L
        var processedBytes = totalProgress.bytesDownloaded
        when (state) {
            is TrackState.Downloaded -> processedBytes += trackByteLength
            is TrackState.Downloading -> {
                processedBytes += state.downloadedBytes
                if (trackByteLength <= 0) {
                    trackByteLength = state.contentLength
                }
            }
            else -> {}
        }
        totalProgress.copy(
            bytesExpected = totalProgress.bytesExpected + trackByteLength,
            bytesDownloaded = processedBytes,
        )
    }
}
