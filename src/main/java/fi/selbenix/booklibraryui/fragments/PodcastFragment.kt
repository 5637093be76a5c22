/*
 * Shows a podcast's episode list and rebuilds a PodcastViewModel when the podcast feed, the
 * read-books list, the book library or the audiobook player's playback state changes. updateFeed
 * subscribes to the provider's stream for this podcast and keeps the latest podcast. For each
 * emission it also starts a coroutine that passes this podcast's loading events to
 * handleLoadingEvent. updateView turns a podcast into a model and pushes it to the adapter and the
 * view state. Tapping a cover starts loading an audiobook and remembers it in pendingOpenPodcast
 * until a loading event lets the loading controller open it. Subscriptions tied to the view are
 * cleared in onDestroyView, and disposeBag is disposed for good in onDestroy.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.adapters.PodcastAdapter
import fi.selbenix.booklibraryui.adapters.PodcastListEvent
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentPodcastBinding
import fi.selbenix.booklibraryui.feed.Podcast
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.feed.ViewState
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.booklibraryui.updateViewsWithViewState
import fi.selbenix.booklibraryui.viewmodel.PodcastViewModel
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class PodcastFragment : ActionBarUpdatingFragment(), PlayerEventListener {
    companion object {
        const val KEY_PODCAST_ID = "podcastId"
        const val KEY_TITLE = "title"

        /**
         * Puts the title and podcast id into the arguments; podcastId reads the id back from them,
         * so without it updateFeed returns at once and no feed is loaded.
         */
        fun createPodcastFragment(title: String?, podcastId: Guid): PodcastFragment {
            return PodcastFragment().apply {
                arguments = Bundle().also {
                    it.putString(KEY_TITLE, title)
                    it.putParcelable(KEY_PODCAST_ID, podcastId)
                }
            }
        }
    }

    /**
     * Looked up in Provider on every access and may be null; updateFeed and onListenerEvent stop
     * early when it is.
     */
    private val bookLoadingController : BookLoadingController?
        get() {
            return Provider.bookLoadingController.get()
        }

    private val podcastProvider = Provider.podcastProvider
    private val bookLibrary = Provider.bookLibrary
    private val readBooksListStore = Provider.readBooksListStore
    /**
     * Subscription to the current feed, kept outside disposeBag so that each updateFeed disposes
     * only the previous feed and not the view's other subscriptions.
     */
    private var podcastFeedDisposable : Disposable? = null
    /**
     * Cleared in onDestroyView so the same bag can collect the next view's subscriptions, and
     * disposed only in onDestroy.
     */
    private val disposeBag = CompositeDisposable()
    internal var listAdapter : PodcastAdapter? = null
    private var listView : RecyclerView? = null
    internal var viewModel : PodcastViewModel? = null
    private var loadingStateListenerJob : Job? = null
    private var binding : BooklibraryuiFragmentPodcastBinding? = null

    /**
     * Kept while the view is gone; onViewCreated applies it again, so a recreated view starts in
     * the last state.
     */
    private var viewState : ViewState = ViewState.LOADING
    // Audiobook to open once its loading has progressed far enough
    private var pendingOpenPodcast : Metadata? = null
    /**
     * Latest podcast from the feed; read-books and playback changes redraw from it and are ignored
     * while it is null.
     */
    private var podcast : Podcast? = null

    /**
     * Picks series mode, where loading events and playback use the whole podcast, or episode mode;
     * false when no context is attached.
     */
    private val continuousPodcastPlaybackEnabled : Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_enable_continuous_podcast_playback) ?: false

    /**
     * API 33 and newer use the typed getParcelable; older versions use the deprecated form with a
     * safe cast, so a value of another type yields null.
     */
    private val podcastId : Guid?
        get() = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(KEY_PODCAST_ID, Guid::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable<Parcelable>(KEY_PODCAST_ID) as? Guid
            }
        }

    override val actionBarId: Int? get() {
        return R.id.booklibraryui_navigation_podcast
    }

    override val actionBarTitle: String? get() {
        return null
    }

    /**
     * A library change fetches the feed again instead of redrawing from the cached podcast.
     */
    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        updateFeed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = BooklibraryuiFragmentPodcastBinding.inflate(inflater, container, false)
        this.binding = binding

        // Gets any model kept from an earlier view, so a recreated list can show content before
        // the feed emits.
        val listAdapter = PodcastAdapter(inflater)
        listAdapter.viewModel = this.viewModel
        listAdapter.listener.subscribeBy(onNext = { event ->
            onListenerEvent(event)
        }).disposeIn(disposeBag)
        this.listAdapter = listAdapter

        val recyclerView = binding.booklibraryuiPodcastRecyclerView
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = this.listAdapter
        this.listView = recyclerView

        return binding.root
    }

    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        binding = null
        bookLibrary.get()?.removeAudiobookPlayerEventListener(this)
        listView = null
        listAdapter = null
        podcastFeedDisposable?.dispose()
        podcastFeedDisposable = null
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with the removal in onDestroyView, so playback callbacks only arrive while a view
        // exists.
        bookLibrary.get()?.addAudiobookPlayerEventListener(this)

        // Waits for the store, then follows its didChange stream; if the store has no value, a
        // single Unit is emitted, which still causes one redraw.
        readBooksListStore.single.toObservable().flatMap { readBooksListStore ->
            readBooksListStore.value?.didChange ?: Single.just(Unit).toObservable()
        }.subscribeBy(onNext = {
            val podcast = podcast
            if (podcast != null) {
                updateView(podcast)
            }
        }).disposeIn(disposeBag)

        // Applies the kept state before updateFeed starts the fetch.
        setViewState(viewState)
        updateFeed()
    }

    override fun onPlaybackStateChanged(
        audiobookPlayer: AudiobookPlayer,
        state: PlayerEventListener.State
    ) {
        // Passes the player explicitly, so updateView does not check whether it is playing one of
        // this podcast's episodes.
        val podcast = podcast ?: return
        updateView(podcast = podcast, audiobookPlayer = audiobookPlayer)
    }

    /**
     * The pending audiobook is cleared before the controller is called, so a later event for the
     * same entry does not try to open it a second time. The other events are matched with empty
     * branches and change nothing.
     */
    internal fun handleLoadingEvent(loadingEvent: BookLibraryEntry.LoadingEvent) {
        when (loadingEvent) {
            is BookLibraryEntry.LoadingEvent.ChangedPresentationState,
            is BookLibraryEntry.LoadingEvent.LoadCompleted -> {
                val pendingOpenPodcast = this.pendingOpenPodcast
                if (pendingOpenPodcast != null) {
                    this.pendingOpenPodcast = null
                    bookLoadingController?.startOpeningBookIfPending(
                        loadingEvent.bookLibraryEntry,
                        pendingOpenPodcast,
                        loadingEvent.type,
                        activity
                    )
                }
            }
            is BookLibraryEntry.LoadingEvent.DownloadProgress,
            is BookLibraryEntry.LoadingEvent.LoadDidStart,
            is BookLibraryEntry.LoadingEvent.LoadFailed,
            is BookLibraryEntry.LoadingEvent.LoadStartFailed,
            is BookLibraryEntry.LoadingEvent.LoadStopped,
            is BookLibraryEntry.LoadingEvent.LoadWillStart -> {}
        }
    }

    private fun updateFeed() {
        // Without an id or a loading controller nothing is fetched and the current view state
        // stays.
        val podcastId = podcastId ?: return
        val bookLoadingController = bookLoadingController ?: return

        // Disposing first keeps a single feed subscription, so repeated library updates do not
        // stack subscriptions.
        podcastFeedDisposable?.dispose()
        // A throw inside flatMap reaches onError; an error only switches to the error state when
        // no model has been shown, otherwise the list stays as it was.
        podcastFeedDisposable = podcastProvider.single.toObservable().flatMap { provider ->
            provider.value?.podcast(podcastId) ?: throw Error("Podcast provider not set")
        }.observeOn(UiScheduler.scheduler).subscribeBy(
            onError = { error ->
                Log.error(error)

                if (this.viewModel == null) {
                    setViewState(ViewState.ERROR)
                }
            },
            onNext = { podcast ->
                updateView(podcast)
                this.podcast = podcast

                loadingStateListenerJob?.cancel()
                // Only react to loading events of this podcast or its episodes
                loadingStateListenerJob = bookLoadingController.loadingEvents.filter { event ->
                    if (continuousPodcastPlaybackEnabled) {
                        // Series mode matches the podcast's own guid; the collector runs in the
                        // view lifecycle scope and the previous one is cancelled on each emission,
                        // so one collector is active per view.
                        podcast.guid == event.bookLibraryEntry.guid
                    } else {
                        // Episode mode matches the guid of any episode; a podcast with null
                        // episodes matches no event.
                        podcast.episodes?.any { it.guid == event.bookLibraryEntry.guid } ?: false
                    }
                }.onEach { event ->
                    handleLoadingEvent(event)
                }.launchIn(viewLifecycleOwner.lifecycleScope)
            }
        )
    }

    /**
     * Returns early without the library; with no explicit player, the library's player is only
     * used when its current TOC entry is one of this podcast's episodes, so a player for another
     * book counts as none.
     */
    private fun updateView(podcast: Podcast, audiobookPlayer: AudiobookPlayer? = null) {
        val bookLibrary = bookLibrary.get() ?: return
        val audiobookPlayer = audiobookPlayer ?: bookLibrary.audiobookPlayer?.takeIf { audiobookPlayer ->
            podcast.episodes?.any { it.guid == audiobookPlayer.currentTocEntry?.guid } ?: false
        }

        // The store value is read before the coroutine starts, so the model uses this snapshot.
        val readBooksListStore = readBooksListStore.get()?.value
        // The model asks for audio positions of the guids it needs, and these are read from the
        // library inside a coroutine bound to the view lifecycle.
        viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
            val model = PodcastViewModel.from(podcast, audiobookPlayer, readBooksListStore) { guids ->
                bookLibrary.audioPositions(guids.toList())
            }
            // Compared with != (equals), so an equal rebuild does not reset the adapter or redraw
            // the whole list.
            if (model != this@PodcastFragment.viewModel) {
                this@PodcastFragment.viewModel = model
                this@PodcastFragment.viewState = ViewState.CONTENT
                listAdapter?.viewModel = model
                listAdapter?.notifyDataSetChanged()
            }

            // Runs in both cases, so the stored state is shown even when the model did not change.
            setViewState(viewState)
        }
    }

    /**
     * Events are dropped when the id, library, context or loading controller is missing.
     */
    private fun onListenerEvent(event : PodcastListEvent) {
        val podcastId = podcastId ?: return
        val bookLibrary = bookLibrary.get() ?: return
        val context = this.context ?: return
        val bookLoadingController = bookLoadingController ?: return

        when (event) {
            is PodcastListEvent.ItemClicked -> openDetailView(podcastId, event.episodeGuid)
            is PodcastListEvent.ItemCoverClicked -> {
                val audiobookPlayer = bookLibrary.audiobookPlayer
                // Tapping an episode that is not the player's current entry starts loading it;
                // tapping the current one opens the player activity.
                if (audiobookPlayer?.currentTocEntry?.guid != event.episode.guid) {
                    // Series mode opens the whole podcast with the tapped start position and does
                    // nothing before the first podcast arrives; episode mode opens just the
                    // episode with no start position.
                    val (audiobook, startPosition) = if (continuousPodcastPlaybackEnabled) {
                        Pair<Metadata, Position?>(PodcastSeriesMetadata(podcast ?: return), event.startPosition)
                    } else {
                        Pair<Metadata, Position?>(event.episode, null)
                    }
                    // Set before openAudiobook, so loading events it triggers find the pending
                    // audiobook in handleLoadingEvent.
                    pendingOpenPodcast = audiobook
                    bookLoadingController.openAudiobook(audiobook, activity, startPosition)
                } else {
                    // When the audiobook gives no intent, nothing is started.
                    val intent = audiobookPlayer!!.audiobook.intentForPlayerActivity(context, null)
                    if (intent != null) {
                        context.startActivity(intent)
                    }
                }
            }
        }
    }

    private fun openDetailView(podcastId : Guid, initialEpisodeId : Guid) {
        openFragmentInCurrentBookLibraryTab(BookDetailsFragment.createPodcastDetailsFragment(podcastId, initialEpisodeId))
    }

    /**
     * Without a binding the call returns before storing, so the requested state is not kept;
     * otherwise it is stored and the list, loading and error views are switched to match it.
     */
    internal fun setViewState(viewState : ViewState) {
        val binding = binding ?: return

        this.viewState = viewState

        updateViewsWithViewState(
            viewState,
            binding.booklibraryuiPodcastRecyclerView,
            binding.booklibraryuiLibraryLoading.root,
            binding.booklibraryuiLibraryLoadingError.root
        )
    }
}
