/*
 * Starts and tracks the download of one playlist through a PlaylistStore. On construction it
 * subscribes to the store's audiobook events for that playlist and turns them into two coarse
 * events, published on events. dispose ends that subscription. toggleDownload first gets a token
 * from the shared token provider, then passes its value to the store's download call, whose result
 * becomes the start outcome. downloadState asks the store again on each read.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.common.Guid
import fi.selbenix.common.extensions.token
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class PlaylistDownloadManager(private val playlistStore: PlaylistStore, private val playlistId: Guid) {
    sealed class Event {
        object DownloadStateChanged : Event()
        object DownloadError : Event()
    }

    private val eventPublisher = PublishSubject.create<Event>()
    private val tokenProvider: ProviderSingleWrapper<TokenProvider> = Provider.tokenProvider

    val events: Observable<Event> = eventPublisher

    private var eventDisposable: Disposable? = null

    /**
     * The store may return null for the stream; then nothing is subscribed and events never emits.
     */
    init {
        eventDisposable = playlistStore.audiobookEvents(playlistId)?.subscribeBy {
            handleEvent(it)
        }
    }

    fun dispose() {
        eventDisposable?.dispose()
    }

    val downloadState: PlaylistDownloadState?
        get() = playlistStore.downloadState(playlistId)

    /**
     * If the token request fails, the returned Single fails and download is never called.
     */
    fun toggleDownload(): Single<DownloadStartResult> {
        return tokenProvider
            .single
            .flatMap { tokenProvider ->
                tokenProvider.token(
                    TokenProvider.RequestReason.NoToken(playlistId.uuid),
                    TokenProvider.TokenRequestTrigger.PLAYLISTS
                )
            }
            .map { token ->
                playlistStore.download(playlistId, token.value)
            }
    }

    private fun handleEvent(event: Audiobook.Event) {
        when (event) {
            Audiobook.Event.PresentationStateChanged,
            Audiobook.Event.LoadingStateChanged,
            Audiobook.Event.LoadingStopped,
            Audiobook.Event.LoadingSucceeded,
            Audiobook.Event.DiskStateChanged -> {
                eventPublisher.onNext(Event.DownloadStateChanged)
            }
            is Audiobook.Event.LoadingFailed -> {
                eventPublisher.onNext(Event.DownloadError)
            }
        }
    }
}
