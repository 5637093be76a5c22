/*
 * Shows a detail screen for one book, album, album track or podcast episode, chosen by the Bundle
 * arguments that the companion factories build. onCreate starts loading metadata: podcast kinds
 * look the episode up in its series, and other kinds stream local then remote book metadata. Each
 * result is stored in `metadata`, re-registers the loading-event and position listeners for its
 * guids, and is drawn by updateAllViews. updateDynamicViews then recomputes button states,
 * download labels and progress from the current library entries, and runs again after each loading
 * event or user action. View-bound state is reset in onDestroyView, while subscriptions for the
 * whole fragment stay in disposeBag until onDestroy.
 */
package fi.selbenix.booklibraryui.fragments

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookProgressOverlay
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.RelatedItemsHelper
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.binding.DrawableProvider
import fi.selbenix.booklibraryui.controllers.BookActionsMenuController
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.controllers.DetailSongListController
import fi.selbenix.booklibraryui.controllers.PositionUpdate
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookDetailsBinding
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.Podcast
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.feed.ViewState
import fi.selbenix.booklibraryui.fragments.details.DetailListMode
import fi.selbenix.booklibraryui.fragments.details.DownloadProgressTracker
import fi.selbenix.booklibraryui.fragments.details.configureBookActionsButton
import fi.selbenix.booklibraryui.fragments.details.detailViewStrings
import fi.selbenix.booklibraryui.fragments.details.isBookTypeAvailable
import fi.selbenix.booklibraryui.fragments.details.openDetailFragment
import fi.selbenix.booklibraryui.fragments.details.populateDetails
import fi.selbenix.booklibraryui.fragments.details.updateRateButton
import fi.selbenix.booklibraryui.fragments.details.updateReviewCount
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.BookLibraryEntry.PresentationState
import fi.selbenix.booklibraryui.library.audioGuid
import fi.selbenix.booklibraryui.library.audioLibraryEntry
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.library.isAnyCompleted
import fi.selbenix.booklibraryui.library.libraryEntries
import fi.selbenix.booklibraryui.library.rating
import fi.selbenix.booklibraryui.library.textGuid
import fi.selbenix.booklibraryui.library.textLibraryEntry
import fi.selbenix.booklibraryui.library.upcomingPublicationDate
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.CombinedBookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.ResultSource
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.booklibraryui.ratings.RateViewPresenter
import fi.selbenix.booklibraryui.readinglist.ReadingListViewController
import fi.selbenix.booklibraryui.updateViewsWithViewState
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.common.utils.Tuple4
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.SingleSubject
import java.net.URL
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class BookDetailsFragment : ActionBarUpdatingFragment() {

    /**
     * BOOK shows the whole item named by itemGuid. TRACK shows one track of that item, with the
     * track guid held in secondaryGuid. The mode is stored in the arguments as an ordinal, so
     * reordering these constants changes how existing argument bundles are read.
     */
    enum class ViewMode {
        BOOK,
        TRACK
    }

    private var viewClosed: Boolean = false
    /**
     * Non-null only between onCreateView and onDestroyView. Every view-updating method returns
     * early while it is null, so asynchronous callbacks that arrive without a view do nothing.
     */
    private var binding: BooklibraryuiFragmentBookDetailsBinding? = null

    /**
     * Null until the first metadata result arrives. It is then replaced by each later result: a
     * disk result and then a network result for books, or each matching podcast emission for
     * episodes.
     */
    private var metadata: Metadata? = null
    /**
     * Set only when continuous podcast playback is enabled. While non-null, loading events for the
     * series entry pass the event filter, and playback and pending opens use PodcastSeriesMetadata
     * instead of the single episode.
     */
    internal var podcastSeries: Podcast? = null
    /**
     * Lets updateBackgroundCover skip reloading the blurred cover when the URL has not changed. It
     * is cleared in onDestroyView so that a new view loads its cover again.
     */
    private var loadedBackgroundCoverUrl: URL? = null
    /**
     * Created in onCreateView only when the overlay resource flag is on. While it is null, the
     * position listener's update call is skipped.
     */
    private var progressOverlay: BookProgressOverlay? = null
    /**
     * Built asynchronously after the first metadata arrives. The rate button reads it only at
     * click time, so a click made before it exists does nothing.
     */
    private var rateViewPresenter: RateViewPresenter? = null
    private var readingListController: ReadingListViewController? = null
    private var bookActionsButton: View? = null

    /**
     * Non-null while the book actions dialog is open, so updateDynamicViews can push fresh library
     * state into it. onDidCloseDialog drops it.
     */
    private var bookActionsMenuController: BookActionsMenuController? = null
    /**
     * Turns book actions menu choices into loading controller calls. Every callback returns
     * quietly while there is no metadata, and the item callback also returns while there is no
     * loading controller.
     */
    private val bookActionsListener = object : BookActionsMenuController.Listener {
        override fun onDidClickItem(
            type: BookType,
            action: BookActionsMenuController.Action,
        ) {
            val metadata = metadata ?: return
            val controller = getBookLoadingController() ?: return
            // Audio is deleted as BookType.Audio. Text is deleted under the concrete text type
            // from the metadata, because the menu only reports that the choice was a text one.
            when (type) {
                is BookType.Audio -> when (action) {
                    BookActionsMenuController.Action.DOWNLOAD -> loadAudiobookIfAvailable(metadata)
                    BookActionsMenuController.Action.DELETE -> {
                        controller.deleteLibraryEntry(metadata, BookType.Audio)
                    }
                    else -> {
                        Log.warn { "Invalid action: $action" }
                    }
                }
                is BookType.Text -> when (action) {
                    BookActionsMenuController.Action.DOWNLOAD -> loadTextIfAvailable(metadata)
                    BookActionsMenuController.Action.DELETE -> {
                        // error() throws IllegalStateException when the metadata has no text type.
                        val textType = metadata.textType ?: error("no text type")
                        controller.deleteLibraryEntry(metadata, textType)
                    }
                    else -> {
                        Log.warn { "Invalid action: $action" }
                    }
                }
            }
        }

        // Applies to every guid of the item at once, so text and audio variants share one read
        // flag. Actions other than the two mark actions are ignored, and nothing is stored while
        // the store has no value.
        override fun onDidClickMarkAsRead(action: BookActionsMenuController.Action) {
            val metadata = metadata ?: return
            val completed = when (action) {
                BookActionsMenuController.Action.MARK_AS_READ -> true
                BookActionsMenuController.Action.MARK_AS_UNREAD -> false
                else -> return
            }
            readBooksListStore.get { store ->
                store.value?.setCompleted(metadata.guids(), completed)
            }
        }

        override fun onDidCloseDialog() {
            // Dropping the reference stops updateDynamicViews from updating a dialog that is
            // already closed.
            bookActionsMenuController = null
        }
    }

    /**
     * The setter returns before assigning the field when there is no binding, so a state set
     * before the view exists, or after it is gone, is not recorded. onViewCreated reassigns the
     * current field to push it into the overlays.
     */
    private var viewState = ViewState.LOADING
        set(newValue) {
            val binding = binding ?: return
            field = newValue

            val loadingOverlayRoot = binding.booklibraryuiBookDetailLoading.root
            val loadingErrorOverlayRoot = binding.booklibraryuiBookDetailLoadingError.root
            // Only the loading and error overlays are passed, and the content view argument is
            // null.
            updateViewsWithViewState(newValue, null, loadingOverlayRoot, loadingErrorOverlayRoot)
        }

    /**
     * Each dependency below comes from Provider and is read in one of three ways: get() returns a
     * value that may be null, get { } passes the value to a callback, and single gives an RxJava
     * Single.
     */
    private val metadataProvider = Provider.bookMetadataProvider
    private val bookPositions = Provider.bookPositions
    private val bookEventLogger = Provider.bookEventLogger
    private val ratingsProvider = Provider.ratingsProvider
    private val positionSyncService = Provider.positionSyncService
    private val readBooksListStore = Provider.readBooksListStore
    private val relatedItemsHelper = RelatedItemsHelper()
    /**
     * disposeBag holds subscriptions for the fragment's whole life. viewDisposeBag holds those
     * tied to one view: it is cleared in onDestroyView so it can be reused by the next view, and
     * disposed in onDestroy.
     */
    private val disposeBag = CompositeDisposable()
    private val viewDisposeBag = CompositeDisposable()
    private val songListController = DetailSongListController()
    private val downloadProgressTracker = DownloadProgressTracker()

    private val coverInfoProvider = Provider.coverInfoProvider
    private val bookLibrary = Provider.bookLibrary
    private val appContentProvider = Provider.appContentProvider
    private val podcastProvider = Provider.podcastProvider
    private val bookLibraryController = Provider.bookLibraryController
    private val tokenProvider = Provider.tokenProvider

    /**
     * Both null, so the base fragment gets no action bar id or title from this screen.
     */
    override val actionBarId: Int? = null
    override val actionBarTitle: String? = null

    /**
     * Registered for each guid of the item. Its arguments are ignored: any position update
     * re-reads the completion flag and the stored positions for all guids, then redraws the
     * progress overlay.
     */
    private val bookPositionListener = PositionUpdate(true) { _, _, _, _ ->
        val binding = binding ?: return@PositionUpdate
        val metadata = metadata ?: return@PositionUpdate

        // True when any guid of the item is marked completed in the read-books store.
        val isCompletedSingle = readBooksListStore.single.map {
            isAnyCompleted(it.value, metadata.guids())
        }
        val positionsSingle = bookPositions.single.flatMap {
            it.positions(metadata.guids().toList())
        }
        // The positions Single yields three maps, which are destructured into markers, positions
        // and locators and combined with the completion flag into one Tuple4.
        Single.zip(
            isCompletedSingle,
            positionsSingle
        ) { isCompleted, (markers, positions, locators) ->
            Tuple4(isCompleted, markers, positions, locators)
        }
            .subscribeBy(
                onSuccess = {
                    val (isCompleted, markers, positions, locators) = it

                    progressOverlay?.update(
                        containerView = binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiProgressOverlay.root,
                        progressView = binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiProgressOverlay.booklibraryuiProgressOverlayText,
                        epubLocator = markers[metadata.textGuid],
                        audiobookLocator = positions[metadata.audioGuid],
                        epub3Locator = locators[metadata.textGuid],
                        isCompleted = isCompleted,
                        forceHidden = this.metadata?.isMusic ?: false,
                    )
                }
            )
    }

    // Logic

    private fun getBookLoadingController(): BookLoadingController? {
        // May return null. Callers then skip the load, open or delete instead of failing.
        return Provider.bookLoadingController.get()
    }

    private fun getCoverImageLoading(): CoverImageLoading? {
        return Provider.coverImageLoading.get()
    }

    /**
     * On API 33 and above the typed getParcelable is used. Older versions use the deprecated
     * untyped call with a safe cast, so a value that is not a Guid reads as null. This holds the
     * book or album guid for book and track screens, and the episode guid for podcast screens.
     */
    private val itemGuid: Guid?
        get() {
            val arguments = arguments ?: return null
            return if (Build.VERSION.SDK_INT >= 33) {
                arguments.getParcelable(
                    ITEM_GUID,
                    Guid::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                arguments.getParcelable<Parcelable>(ITEM_GUID) as? Guid
            }
        }

    /**
     * Arguments win over metadata. When createBookDetailsFragment was given no kind,
     * MEDIA_KIND_KEY is absent, Bundle.getInt returns 0 and MediaKind.entries[0] is used. The
     * metadata kind and the BOOK default are reached only when there are no arguments at all.
     */
    private val mediaKind: MediaKind
        get() {
            val arguments = arguments
            if (arguments != null) {
                return MediaKind.entries[arguments.getInt(MEDIA_KIND_KEY)]
            }

            val metadata = metadata
            if (metadata != null) {
                return metadata.kind
            }
            return MediaKind.BOOK
        }

    /**
     * Holds the track guid in TRACK mode, the series guid for podcast episodes, and nothing for
     * plain book screens.
     */
    private val secondaryGuid: Guid?
        get() {
            val arguments = arguments ?: return null
            return if (Build.VERSION.SDK_INT >= 33) {
                arguments.getParcelable(
                    SECONDARY_ITEM_GUID,
                    Guid::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                arguments.getParcelable<Parcelable>(SECONDARY_ITEM_GUID) as? Guid
            }
        }

    /**
     * Every factory writes DETAIL_MODE_KEY, so BOOK is the fallback only when there are no
     * arguments.
     */
    private val viewMode: ViewMode
        get() {
            val arguments = arguments
            if (arguments != null) {
                return ViewMode.entries[arguments.getInt(DETAIL_MODE_KEY)]
            }
            return ViewMode.BOOK
        }

    /**
     * Streams local and remote metadata for the guid. Each non-null result replaces `metadata`,
     * re-registers listeners and completes outerSubject the first time only. A disk result redraws
     * the views. The first network result redraws with remoteMetadataFetched set and then ends the
     * subscription, so later emissions are ignored.
     */
    private fun fetchBookMetadata(guid: Guid, outerSubject: SingleSubject<Metadata>) {
        // Disposed once the stream completes or the remote result has arrived
        var disposable: Disposable? = null
        val observable = metadataProvider.single.toObservable().flatMap { metadataProvider ->
            metadataProvider.localAndRemoteMetadata(guid)
        }
            .doOnComplete {
                disposable?.dispose()
            }
        disposable = observable.subscribeBy(
            onError = { error ->
                if (metadata == null) {
                    Log.error(error)
                    viewState = ViewState.ERROR
                }
            },
            onNext = { metadataResult ->
                metadataResult.metadata?.let { newMetadata ->
                    metadata = newMetadata
                    unregisterListenersRequiringMetadata()
                    registerListenersRequiringMetadata()
                    // The check completes the subject only with the first metadata, so subscribers
                    // of loadMetadata get one value even though both disk and network results
                    // arrive here.
                    if (!outerSubject.hasValue()) {
                        outerSubject.onSuccess(newMetadata)
                    }
                }

                when (metadataResult.source) {
                    ResultSource.DISK -> {
                        Log.debug {
                            "Got local metadata: ${metadataResult.metadata?.guid}"
                        }
                        metadata?.let { safeMetadata ->
                            updateAllViews(safeMetadata)
                        }
                    }

                    ResultSource.NETWORK -> {
                        // A changed non-null result is only logged. An unchanged or missing one
                        // shows the error overlay only when no metadata exists. Example: disk gave
                        // v1 and the network returns an equal v1, so the "not updated" branch
                        // runs, yet the views are still redrawn below with the network flag.
                        if (metadataResult.metadata != null && metadataResult.metadata != metadata) {
                            Log.debug {
                                "Got remote metadata: ${metadataResult.metadata?.guid}"
                            }
                        } else {
                            Log.debug { "Could not get remote metadata or metadata not updated." }
                            if (metadata == null) {
                                viewState = ViewState.ERROR
                            }
                        }
                        metadata?.let { safeMetadata ->
                            updateAllViews(safeMetadata, remoteMetadataFetched = true)
                        }
                        // The first network result ends the stream whether it changed anything or
                        // not.
                        disposable?.dispose()
                    }
                }
            }
        )
        // Kept in disposeBag so onDestroy cancels a fetch that is still running.
        disposeBag.add(disposable)
    }

    /**
     * Streams the podcast series on the UI scheduler and, on every emission, looks for the episode
     * whose guid is itemGuid. When found, it stores the episode, re-registers listeners, completes
     * the subject once and redraws. When episodes are null or no guid matches, the error overlay
     * is set even if an earlier emission had found the episode. This subscription lasts until
     * disposeBag is disposed.
     */
    private fun fetchPodcastMetadata(itemGuid: Guid, podcastGuid: Guid, subject: SingleSubject<Metadata>) {
        val observable = podcastProvider.single.toObservable().flatMap { provider ->
            provider.value?.podcast(podcastGuid) ?: throw Error("Podcast provider not set")
        }.observeOn(UiScheduler.scheduler)

        observable.subscribeBy(
            onError = { error ->
                if (metadata == null) {
                    Log.error(error)
                    viewState = ViewState.ERROR
                }
            },
            onNext = { podcast ->
                podcast.episodes
                    ?.firstOrNull { it.guid == itemGuid }
                    ?.let { episode ->
                        metadata = episode
                        // Reassigned on every emission, so turning the resource flag off leaves
                        // podcastSeries null and keeps playback to the single episode.
                        podcastSeries = if (continuousPodcastPlaybackEnabled) podcast else null

                        unregisterListenersRequiringMetadata()
                        registerListenersRequiringMetadata()

                        if (!subject.hasValue()) {
                            subject.onSuccess(episode)
                        }
                        updateAllViews(episode)
                    } ?: run {
                    viewState = ViewState.ERROR
                }
            }
        ).disposeIn(disposeBag)
    }

    /**
     * Kept so that each new registration can cancel the previous collection of loading events.
     */
    private var loadingEventsJob: Job? = null

    /**
     * Does nothing until both metadata and a loading controller exist. Callers run it again after
     * each metadata change and each library update, so its filters follow the current guids.
     */
    private fun registerListenersRequiringMetadata() {
        val metadata = metadata ?: return
        val controller = getBookLoadingController() ?: return

        // Only events of the library entries of the shown content (or of its podcast series, which
        // continuous playback opens); a new registration replaces the last
        loadingEventsJob?.cancel()
        // Collected in the fragment's lifecycleScope rather than the view's, so events still
        // arrive with no view. handleLoadingEvent then only reaches updateDynamicViews, which
        // returns early. The library entries are looked up again for every event, while the
        // metadata is the one captured at registration.
        loadingEventsJob = controller.loadingEvents
            .filter { event ->
                event.bookLibraryEntry in libraryEntries(bookLibrary.get(), metadata).values ||
                    event.bookLibraryEntry.guid == podcastSeries?.guid
            }
            .onEach { handleLoadingEvent(it) }
            .launchIn(lifecycleScope)

        // Listen to book position indexer
        metadata.guids().forEach {
            // The same listener instance is registered for every guid, so one position change in
            // any variant redraws the overlay.
            bookPositions.get { bookPositions ->
                bookPositions.register(it, bookPositionListener)
            }
        }
    }

    /**
     * Removes only the position listeners. The loading-event job is cancelled by the next
     * registration instead.
     */
    private fun unregisterListenersRequiringMetadata() {
        val metadata = metadata ?: return

        for (guid in metadata.guids()) {
            bookPositions.get { bookPositions ->
                bookPositions.unregister(guid, bookPositionListener)
            }
        }
    }

    /**
     * This and the other resource flags below read a bool resource and return false while the
     * fragment has no context; only blurredBackgroundCoverEnabled defaults to true instead.
     */
    private val downloadManagementOnlyViaBookActions: Boolean
        get() {
            val resources = context?.resources ?: return false
            return resources.getBoolean(R.bool.booklibraryui_download_management_only_via_book_actions)
        }

    /**
     * A value in the library controller's UI configuration takes precedence. The resource is
     * consulted only when that configuration or its value is missing, and with no context the
     * background is shown.
     */
    private val blurredBackgroundCoverEnabled: Boolean
        get() {
            // Check BookLibraryUiConfiguration first
            bookLibraryController.get()?.uiConfiguration?.showBlurredDetailBackground?.let {
                return it
            } ?: run {
                // Fall back to the resources if they are set
                val resources = context?.resources ?: return true // Default to showing it
                return resources.getBoolean(R.bool.booklibraryui_blurred_background_cover_enabled)
            }
        }

    private val continuousPodcastPlaybackEnabled: Boolean
        get() {
            val resources = context?.resources ?: return false
            return resources.getBoolean(R.bool.booklibraryui_enable_continuous_podcast_playback)
        }

    private val hasTransparentActionBar: Boolean
        get() {
            val resources = context?.resources ?: return false
            return resources.getBoolean(R.bool.booklibraryui_book_detail_view_transparent_action_bar)
        }

    private val showReviewCount: Boolean
        get() {
            val resources = context?.resources ?: return false
            return resources.getBoolean(R.bool.booklibraryui_show_review_count_container)
        }

    private val showSecondaryGradient: Boolean
        get() {
            val resources = context?.resources ?: return false
            return resources.getBoolean(R.bool.booklibraryui_show_secondary_gradient)
        }

    private val progressOverlayEnabled: Boolean
        get() {
            val resources = context?.resources ?: return false
            return resources.getBoolean(R.bool.booklibraryui_progress_overlay_enabled)
        }

    /**
     * In TRACK mode the secondary reading-list button becomes an "add to playlist" button. The
     * click reads the album guid and the track guid at click time, and does nothing unless both
     * exist.
     */
    private fun configureAddToPlaylist(binding: BooklibraryuiFragmentBookDetailsBinding) {
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryReadingListButton.isSelected = false
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryReadingListButtonLabel.text =
            getString(R.string.booklibraryui_secondary_add_to_playlist)

        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryReadingListButton.setOnClickListener {
            val guid = itemGuid
            val secondaryGuid = secondaryGuid
            if (guid != null && secondaryGuid != null) {
                openFragmentInCurrentBookLibraryTab(
                    AddToPlaylistFragment.create(guid, secondaryGuid)
                )
            }
        }
    }

    /**
     * Waits for the ratings, event logger and token providers. A presenter is built only when the
     * ratings provider has a value. It runs on each successful metadata load, so a retry replaces
     * the presenter.
     */
    private fun configureRateViewPresenter(metadata: Metadata) {
        Singles.zipToTuple(ratingsProvider.single, bookEventLogger.single, tokenProvider.single)
            .subscribeBy(
                onSuccess = { (ratingsProvider, bookEventLogger, tokenProvider) ->
                    ratingsProvider.value?.let { ratingsProvider ->
                        val presenter = RateViewPresenter(
                            ratingsProvider = ratingsProvider,
                            metadata = metadata,
                            bookEventLogger = bookEventLogger.value,
                            tokenProvider = tokenProvider
                        )
                        rateViewPresenter = presenter
                    }
                }
            )
    }

    private fun configureReadingList(binding: BooklibraryuiFragmentBookDetailsBinding) {
        // Created once per view; later calls rely on update() instead.
        if (readingListController != null) {
            return
        }

        // The early returns inside the argument list abort construction when the library or the
        // token provider is not ready. The controller then stays null and a later updateAllViews
        // tries again.
        val metadata = metadata ?: return
        readingListController = ReadingListViewController(
            secondaryReadingListContainer = binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryReadingListButton,
            secondaryText = binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryReadingListButtonLabel,
            bookLibrary = bookLibrary.get() ?: return,
            metadata = metadata,
            tokenProvider = tokenProvider.get() ?: return
        )
    }

    /**
     * A track screen for a playlist uses the cover of the selected track, and every other case
     * uses the item's own cover. A missing provider falls back to CoverInfo.empty. The size is
     * scaled to coverImageWidth, which is 0 while detached.
     */
    private fun coverInfo(metadata: Metadata): Pair<CoverInfo, IntSize> {
        val secondaryGuid = secondaryGuid
        val coverInfo = when {
            viewMode == ViewMode.TRACK &&
                metadata.kind == MediaKind.PLAYLIST && secondaryGuid != null -> {
                coverInfoProvider.get()?.let { coverInfoProvider ->
                    coverInfoProvider.coverInfoForTrack(secondaryGuid)
                }
            }
            else -> coverInfoProvider.get()?.let { coverInfoProvider ->
                coverInfoProvider.coverInfoForMetadata(metadata)
            }
        } ?: CoverInfo.empty
        return Pair(coverInfo, coverInfo.resizedDimensions(coverImageWidth))
    }

    /**
     * Maps a load failure to a toast message. NoAccess and NoEntitlements return null, so they
     * show no toast. The when has no else, so a new FailureReason case must be mapped here before
     * this compiles.
     */
    private fun errorToastMessage(reason: FailureReason): Int? {
        return when (reason) {
            FailureReason.NoAccess -> null
            FailureReason.NoEntitlements -> null
            is FailureReason.MissingMetadata,
            FailureReason.Network,
            FailureReason.BookDownloadFailed,
            FailureReason.Other -> R.string.booklibraryui_download_failed
            FailureReason.NotFound -> R.string.booklibraryui_download_failed_not_found
        }
    }

    /**
     * The fixed detail cover width in pixels from dimension resources, or 0 while the fragment has
     * no context.
     */
    private val coverImageWidth: Int
        get() {
            val resources = context?.resources ?: return 0
            return resources.getDimensionPixelSize(R.dimen.booklibraryui_book_detail_cover_width)
        }

    /**
     * When a load completes or an entry's presentation state changes, the controller is asked to
     * finish any open that was requested while the content was still loading. Failures show
     * toasts, and most other events only fall through to updateDynamicViews so that progress and
     * buttons reflect the event.
     */
    private fun handleLoadingEvent(event: BookLibraryEntry.LoadingEvent) {
        Log.debug { "$event" }
        when (event) {
            is BookLibraryEntry.LoadingEvent.LoadCompleted,
            is BookLibraryEntry.LoadingEvent.ChangedPresentationState -> {
                // With a podcast series, the pending open receives the whole series so that
                // playback can continue across episodes.
                val podcastSeries = podcastSeries
                val metadataVariant = if (podcastSeries != null) {
                    PodcastSeriesMetadata(podcastSeries)
                } else {
                    // Returning here also skips the updateDynamicViews call at the end, which
                    // could not run without metadata anyway.
                    this.metadata ?: return
                }
                val controller = getBookLoadingController()

                controller?.startOpeningBookIfPending(
                    bookLibraryEntry = event.bookLibraryEntry,
                    metadata = metadataVariant,
                    type = event.type,
                    activity = activity
                )
            }
            is BookLibraryEntry.LoadingEvent.LoadWillStart -> {
            }
            is BookLibraryEntry.LoadingEvent.LoadDidStart -> {
            }
            is BookLibraryEntry.LoadingEvent.DownloadProgress -> {
            }
            is BookLibraryEntry.LoadingEvent.LoadStartFailed -> {
                Toast.makeText(
                    context,
                    R.string.booklibraryui_could_not_start_download,
                    Toast.LENGTH_LONG
                ).show()
            }
            is BookLibraryEntry.LoadingEvent.LoadFailed -> {
                errorToastMessage(event.failureReason)?.let { messageRes ->
                    Toast.makeText(
                        context,
                        messageRes,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            is BookLibraryEntry.LoadingEvent.LoadStopped -> {
                // Do nothing
            }
        }
        // Runs after every branch that does not return, including the empty ones, so download
        // progress events redraw the progress views.
        updateDynamicViews()
    }

    /**
     * Returns a Single that the fetchers complete with the first metadata. A missing item guid
     * gives an error Single before any state changes. For podcasts the secondary guid must hold
     * the series guid. The LOADING state set first is dropped while there is no view.
     */
    private fun loadMetadata(): Single<Metadata> {
        val guid = itemGuid ?: return Single.error(Exception("no guid available"))
        val metadataSingle = SingleSubject.create<Metadata>()
        viewState = ViewState.LOADING

        return when (mediaKind) {
            MediaKind.PODCAST -> {
                val podcastGuid = secondaryGuid ?: return Single.error(Exception("no podcast guid available"))
                fetchPodcastMetadata(guid, podcastGuid, metadataSingle)
                metadataSingle
            }
            else -> {
                fetchBookMetadata(guid, metadataSingle)
                metadataSingle
            }
        }
    }

    /**
     * Runs from onCreate and from the retry button. Every call starts a new fetch, and on the
     * first metadata it builds the rate presenter and logs that the details view was opened.
     */
    private fun loadMetadataWithAnalyticsCallback() {
        loadMetadata()
            .subscribeBy(
                onSuccess = { metadata ->
                    configureRateViewPresenter(metadata)
                    bookEventLogger.get { bookEventLogger ->
                        bookEventLogger.value?.logEvent("Did open book details view", metadata)
                    }
                }
            )
    }

    /**
     * Does nothing for metadata without audio. Otherwise it redraws the dynamic views so the
     * download state reflects the load that was just started.
     */
    private fun loadAudiobookIfAvailable(metadata: Metadata) {
        if (metadata.hasAudio) {
            getBookLoadingController()?.loadAudiobook(metadata)
            updateDynamicViews()
        }
    }

    /**
     * Closes the screen when its item appears in the unavailable set. A failure of the back-stack
     * pop is logged rather than thrown.
     */
    private fun closeViewIfNeeded(unavailableGuids: Collection<Guid>) {
        if (itemGuid in unavailableGuids) {
            Log.debug { "Book is no longer available, closing view if possible" }

            try {
                CompatUtils.getCompatFragmentManager(this)?.popBackStack()
            } catch (e: Throwable) {
                Log.warn(e)
            }
        }
    }

    /**
     * With a podcast series, the series is opened with this episode's index as the file index. A
     * saved position keeps its offset, so a saved (fileIndex 0, positionInFile 1234) for the third
     * episode becomes (2, 1234); without one, playback starts at the episode's beginning. Other
     * content opens directly. The coroutine belongs to the view lifecycle, and updateDynamicViews
     * runs before it finishes.
     */
    private fun openAudiobook(metadata: Metadata) {
        val podcastSeries = podcastSeries
        if (podcastSeries != null) {
            val podcastSeriesMetadata = PodcastSeriesMetadata(podcastSeries)

            viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
                val library = bookLibrary.valueOrNull() ?: return@launchWithOuterScope
                val index = podcastSeriesMetadata.episodes.indexOf(metadata)
                val position = library.audioPosition(metadata.guid)?.copy(fileIndex = index) ?: Position(
                    fileIndex = index,
                    positionInFile = 0,
                    progress = 0.0
                )
                val controller = getBookLoadingController()
                controller?.openAudiobook(podcastSeriesMetadata, activity, position = position)
            }
        } else {
            getBookLoadingController()?.openAudiobook(metadata, activity)
        }
        updateDynamicViews()
    }

    /**
     * Opens the item's audiobook at the start of the chosen track. It does nothing unless the
     * metadata is BookMetadata whose audio items contain the track; a missing list gives -1
     * through the elvis operator, so nothing opens.
     */
    private fun openAudiobook(trackId: Guid) {
        val metadata = metadata as? BookMetadata ?: return
        val index = metadata.audioItems?.indexOfFirst {
            it.guid == trackId
        } ?: -1
        if (index >= 0) {
            val position = Position(fileIndex = index, positionInFile = 0, progress = 0.0)
            getBookLoadingController()?.openAudiobook(metadata, activity, position = position)
        }
    }

    /**
     * Each call builds a new menu controller and stores it, so that updateDynamicViews keeps the
     * open dialog current. The menu is shown from inside the zip combiner once both the read-books
     * store and the library are available.
     */
    private fun openBookActionsMenu() {
        val activity = activity ?: return
        val metadata = metadata ?: return
        val bookActionsMenuController = BookActionsMenuController(
            listener = bookActionsListener
        )
        this.bookActionsMenuController = bookActionsMenuController

        Single.zip(readBooksListStore.single, bookLibrary.single) { readBooksListStore, bookLibrary ->
            val isCompleted = if (!metadata.isMusic) {
                isAnyCompleted(readBooksListStore.value, metadata.guids())
            } else {
                // Disable completion on music
                null
            }
            bookActionsMenuController.show(
                activity = activity,
                libraryEntries = libraryEntries(bookLibrary, metadata),
                metadata = metadata,
                isRead = isCompleted,
            )
        }
            .subscribeBy()
    }

    /**
     * The read, edition and EPUB3 buttons all call this, so each opens whichever format
     * metadata.textType names. Other and null only log a warning.
     */
    private fun openText(metadata: Metadata) {
        when (metadata.textType) {
            BookType.Text.Epub -> {
                getBookLoadingController()?.openEpub(metadata, activity)
            }
            BookType.Text.Epub3 -> {
                getBookLoadingController()?.openEpub3(metadata, activity)
            }
            BookType.Text.Edition -> {
                getBookLoadingController()?.openEdition(metadata, activity)
            }
            BookType.Text.Other, null -> {
                Log.warn { "No valid text variant found" }
            }
        }
        updateDynamicViews()
    }

    /**
     * Starts the download for the item's single text format. The dynamic views are redrawn
     * afterwards even when no load was started.
     */
    private fun loadTextIfAvailable(metadata: Metadata) {
        when (metadata.textType) {
            BookType.Text.Epub3 -> {
                getBookLoadingController()?.loadEpub3(metadata)
            }
            BookType.Text.Epub -> {
                getBookLoadingController()?.loadEpub(metadata)
            }
            BookType.Text.Edition -> {
                getBookLoadingController()?.loadEdition(metadata)
            }
            BookType.Text.Other, null -> {
                Log.warn { "No valid text variant found" }
            }
        }
        updateDynamicViews()
    }

    /**
     * Opens a TRACK-mode screen for the current item and the chosen track. It passes the item's
     * kind so that the new screen's mediaKind comes from its arguments.
     */
    private fun showDetailsForTrack(trackId: Guid) {
        val metadata = metadata ?: return
        val detailsController = createTrackDetailsFragment(
            metadata.guid,
            trackId,
            metadata.kind
        )

        openFragmentInCurrentBookLibraryTab(detailsController)
    }

    /**
     * Fills every metadata-driven part of the view. CONTENT is set before the binding check, so it
     * is dropped while there is no view. Steps run in order: mode button, cover, availability,
     * publication date, texts, details, related items, songs and ratings, then the top bar, the
     * dynamic views and finally the blurred background.
     */
    private fun updateAllViews(metadata: Metadata?, remoteMetadataFetched: Boolean = false) {
        val context = context ?: return
        metadata?.let { viewState = ViewState.CONTENT }
        val binding = binding ?: return
        if (metadata == null) {
            return
        }

        when (viewMode) {
            ViewMode.BOOK -> {
                configureReadingList(binding)
            }
            ViewMode.TRACK -> {
                configureAddToPlaylist(binding)
            }
        }

        // See if we have a cover image url and get the dimensions from it, load the image
        val (coverInfo, coverImageSize) = coverInfo(metadata)
        // The cover's layout size is set before loading so that the header keeps the cover's space
        // while the image is still loading.
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsCover.layoutParams.width = coverImageSize.width
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsCover.layoutParams.height = coverImageSize.height
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsCover.requestLayout()
        getCoverImageLoading()?.loadCover(
            url = coverInfo.url,
            view = binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsCover,
            width = coverImageSize.width,
            height = coverImageSize.height
        )

        // Hide the listen or read button if not applicable
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsListenButton.visibility =
            if (isBookTypeAvailable(BookType.Audio, metadata)) View.VISIBLE else View.GONE
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsReadButton.visibility =
            if (isBookTypeAvailable(BookType.Text.Other, metadata)) View.VISIBLE else View.GONE

        // A future publication date is shown in the device's date format, and the label is hidden
        // when there is none.
        metadata.upcomingPublicationDate()?.let { upcomingDate ->
            binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsUpcomingTitle.text = context.getString(
                R.string.booklibraryui_detail_upcoming_title,
                DateFormat.getDateFormat(context).format(upcomingDate)
            )
            binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsUpcomingTitle.visibility = View.VISIBLE
        } ?: run {
            binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsUpcomingTitle.visibility = View.GONE
        }

        // The download button appears only in BOOK mode and only for content that has downloads.
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.visibility =
            if (metadata.hasAnyDownloads && viewMode == ViewMode.BOOK)
                View.VISIBLE
            else
                View.GONE

        // Titles and the description depend on the mode, because a track screen describes the
        // track named by the secondary guid.
        val detailStrings = detailViewStrings(viewMode, metadata, secondaryGuid)
        setTitleAuthorStrings(
            binding = binding.booklibraryuiDetailCoverHeaderContainer,
            titleText = detailStrings.mainTitle,
            authorText = detailStrings.subTitle
        )

        binding.bookDetailsDescription.text = detailStrings.description

        // DOUBLE is used for the item itself and SINGLE for a single track.
        val detailMode = when (viewMode) {
            ViewMode.BOOK -> DetailListMode.DOUBLE
            ViewMode.TRACK -> DetailListMode.SINGLE
        }
        populateDetails(binding.bookDetailsDetailContainer, metadata, secondaryGuid, detailMode)

        // Related items exist only on SharedBookMetadata. fromNetwork is true only for the redraw
        // that follows the network result.
        if (metadata is SharedBookMetadata) {
            relatedItemsHelper.populateRelatedContent(
                container = binding.bookDetailsRelatedContainer,
                spinner = binding.bookDetailsRelatedSpinner.root,
                bookGuids = metadata.guids(),
                related = metadata.allRelated,
                fromNetwork = remoteMetadataFetched
            )
        } else {
            binding.bookDetailsRelatedContainer.visibility = View.GONE
            binding.bookDetailsRelatedSpinner.root.visibility = View.GONE
        }

        // Songs are listed only for BookMetadata, and populateSongs also skips them in TRACK mode.
        if (metadata is BookMetadata) {
            populateSongs(binding, metadata)
        } else {
            binding.bookDetailsSongsContainer.visibility = View.GONE
        }

        // Asks for fresh positions for the primary guid; the results arrive through
        // bookPositionListener.
        bookPositions.get { bookPositions ->
            bookPositions.requestUpdate(metadata.guid)
        }

        ratingsProvider.get { ratingsProvider ->
            val showCount = showReviewCount && metadata.upcomingPublicationDate() == null

            val bookRating = ratingsProvider.value?.let { ratingsProvider ->
                ratingsProvider.rating(metadata)
            }

            binding.booklibraryuiDetailCoverHeaderContainer.updateRateButton(
                isUserAuthenticated = showCount,
                ratings = bookRating,
                listener = {
                    rateViewPresenter?.present(activity, bookRating?.userRating)
                }
            )
            if (showCount) {
                binding.booklibraryuiDetailCoverHeaderContainer.updateReviewCount(
                    ratingsSummary = bookRating?.summary
                )
            }
        }

        // When downloads are managed only through the book actions menu, the whole secondary
        // button row is hidden.
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryContainer.visibility =
            if (downloadManagementOnlyViaBookActions) View.GONE else View.VISIBLE

        // The controller is created once per view and refreshed on every redraw.
        readingListController?.update()

        // Drawables
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryReadingListButtonBackground.background =
            DrawableProvider.detailSecondaryButtonBackground
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButtonBackground.background =
            DrawableProvider.detailSecondaryButtonBackground
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryRateButtonBackground.background =
            DrawableProvider.detailSecondaryButtonBackground

        // The top bar and the background run last because they read resource flags and the cover,
        // and the dynamic views need the static buttons configured first.
        updateTopBar(binding)
        updateDynamicViews()
        updateBackgroundCover(binding, metadata)
    }

    /**
     * A transparent bar pins the scroll view to the parent's top so the content draws beneath the
     * bar. Otherwise the scroll view is placed below the bar, which gets the default color. It
     * runs from onViewCreated and from every updateAllViews.
     */
    private fun updateTopBar(binding: BooklibraryuiFragmentBookDetailsBinding) {
        (binding.booklibraryuiDetailScrollView.layoutParams as ConstraintLayout.LayoutParams).apply {
            if (hasTransparentActionBar) {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                binding.booklibraryCustomActionBar.root.setBackgroundColor(Color.TRANSPARENT)
            } else {
                topToBottom = R.id.booklibrary_custom_action_bar
                binding.booklibraryCustomActionBar.root.setBackgroundColor(ColorProvider.defaultActionBarBackgroundColor)
            }
        }
    }

    /**
     * Shows a blurred copy of the cover under a gradient. It returns before loading when the
     * feature is off or the URL matches the last one loaded. Example: disk and network metadata
     * that share a cover URL load it only once per view.
     */
    private fun updateBackgroundCover(binding: BooklibraryuiFragmentBookDetailsBinding, metadata: Metadata) {
        if (!blurredBackgroundCoverEnabled) return
        val (coverInfo, coverImageSize) = coverInfo(metadata)

        // do not reload the background cover if the cover url did not change
        val coverUrl = coverInfo.url
        if (coverUrl == loadedBackgroundCoverUrl) return
        loadedBackgroundCoverUrl = coverUrl

        getCoverImageLoading()?.loadBlurredCover(
            context = context,
            url = coverUrl,
            view = binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsBlurredCover,
            width = coverImageSize.width,
            height = coverImageSize.height
        )

        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsCoverGradient.visibility = View.VISIBLE
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsBlurredCover.visibility = View.VISIBLE
    }

    /**
     * Puts the download button in one of three states. Downloaded means selected, with clicks
     * ignored. Downloading means activated, with a cancel label, and a click stops every entry.
     * Idle means a click starts the text and audio loads. The types to check come from the
     * metadata kind, and unknown kinds check none.
     */
    private fun updateSecondaryButtons(binding: BooklibraryuiFragmentBookDetailsBinding, metadata: Metadata, libraryEntries: Map<Guid, BookLibraryEntry>) {
        val typesToDownload: Collection<BookType> = when {
            metadata is SharedBookMetadata -> metadata.bookTypes
            metadata is PodcastEpisode -> listOf(BookType.Audio)
            else -> listOf()
        }

        val isDownloaded = if (metadata is CombinedBookMetadata) {
            // Special case: content is downloaded if the audio and text is downloaded. Missing
            // items are considered downloaded.
            val audio = metadata.audioLibraryEntry(libraryEntries)
                ?.isDownloaded(listOf(BookType.Audio)) ?: true
            // Example: an audio entry that is downloaded and no text entry give true && true, so
            // the content counts as downloaded.
            val textEntry = metadata.textLibraryEntry(libraryEntries)
            val textType = metadata.textType
            val text = if (textEntry != null && textType != null) {
                textEntry.isDownloaded(listOf(textType))
            } else {
                true
            }
            audio && text
        } else {
            // all() is true for an empty map, so with no library entries the content counts as
            // downloaded and the button shows as selected.
            libraryEntries.values.all { it.isDownloaded(bookTypes = typesToDownload) }
        }
        // The listener captures the flag and the entries from this call. updateDynamicViews sets
        // it again on every redraw, which keeps it current.
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.setOnClickListener {
            if (isDownloaded) {
                return@setOnClickListener // Content is downloaded. There is nothing to do.
            }
            val isAnythingDownloading = libraryEntries.values.any { it.isAnythingDownloading }
            if (isAnythingDownloading) {
                // Stop downloads for all variants
                libraryEntries.values.forEach { entry ->
                    getBookLoadingController()?.stopLoading(entry)
                }
                updateDynamicViews()
                return@setOnClickListener
            } else {
                // Text is requested before audio. Each call ignores a format the item does not
                // have, and each redraws the dynamic views.
                loadTextIfAvailable(metadata)
                loadAudiobookIfAvailable(metadata)
            }
        }

        if (isDownloaded) {
            binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isSelected = true
            binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isActivated = false
            binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButtonLabel.text = resources.getString(R.string.booklibraryui_detail_secondary_download_selected)
        } else {
            if (libraryEntries.values.any { entry ->
                    entry.isAnythingDownloading
                }
            ) {
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isSelected = false
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isActivated = true
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButtonLabel.text = resources.getString(R.string.booklibraryui_detail_secondary_cancel_download)
            } else {
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isSelected = false
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isActivated = false
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButtonLabel.text = resources.getString(R.string.booklibraryui_detail_secondary_download_unselected)
            }
        }
    }

    /**
     * Each primary button is disabled only while its format is downloading and no entry is
     * presentable yet. Example: audio downloading and not presentable disables Listen; downloading
     * but PRESENTABLE re-enables it so playback can start early; not downloading keeps it enabled.
     */
    private fun setButtonStates(
        binding: BooklibraryuiFragmentBookDetailsBinding,
        metadata: Metadata,
        libraryEntries: Map<Guid, BookLibraryEntry>
    ) {
        // Set on click listeners for the play and read buttons

        // Update one of the lower buttons to play the content
        val isAudiobookLoading = libraryEntries.values.any { entry ->
            entry.audiobookState == BookLibraryEntry.State.DOWNLOADING
        }
        val isPresentableState = libraryEntries.values.any {
            it.audiobookPresentationState == PresentationState.PRESENTABLE
        }
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsListenButton.setOnClickListener {
            // In BOOK mode the whole item opens. In TRACK mode it opens at the track named by the
            // secondary guid.
            if (viewMode == ViewMode.BOOK) {
                openAudiobook(metadata)
            } else {
                val guid = secondaryGuid
                if (guid != null) {
                    openAudiobook(guid)
                } else {
                    Log.warn {
                        "Track id not available"
                    }
                }
            }
        }
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsListenButton.isEnabled =
            if (isAudiobookLoading) isPresentableState else true

        // Update one of the lower buttons to read the content
        val isEpubLoading = libraryEntries.values.any { entry ->
            entry.epubState == BookLibraryEntry.State.DOWNLOADING
        }
        val isEpubPresentableState = libraryEntries.values.any {
            it.epubPresentationState == PresentationState.PRESENTABLE
        }
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsReadButton.setOnClickListener {
            openText(metadata)
        }
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsReadButton.isEnabled =
            if (isEpubLoading) isEpubPresentableState else true

        // Update one of the lower buttons to read the edition
        val isEditionLoading = libraryEntries.values.any { entry ->
            entry.editionState == BookLibraryEntry.State.DOWNLOADING
        }
        val isEditionPresentableState = libraryEntries.values.any {
            it.editionPresentationState == PresentationState.PRESENTABLE
        }
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsEditionButton.setOnClickListener {
            openText(metadata)
        }
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsEditionButton.isEnabled =
            if (isEditionLoading) isEditionPresentableState else true

        // Update one of the lower buttons to read the EPUB3
        val isEpub3Loading = libraryEntries.values.any { entry ->
            entry.epub3State == BookLibraryEntry.State.DOWNLOADING
        }
        val isEpub3PresentableState = libraryEntries.values.any {
            it.epub3PresentationState == PresentationState.PRESENTABLE
        }
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsEpub3Button.setOnClickListener {
            openText(
                metadata
            )
        }
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsEpub3Button.isEnabled =
            if (isEpub3Loading) isEpub3PresentableState else true

        // The small progress view shows while any format downloads. INVISIBLE keeps its layout
        // space, so the row does not shift.
        if (isAudiobookLoading || isEpubLoading || isEpub3Loading || isEditionLoading) {
            binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryProgress.visibility = View.VISIBLE
        } else {
            binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryProgress.visibility = View.INVISIBLE
        }
    }

    /**
     * Needs a binding and metadata. The library entries are looked up again from the current
     * library on every call, then passed in turn to the progress tracker, the primary buttons, the
     * secondary buttons and an open actions menu.
     */
    private fun updateDynamicViews() {
        val binding = binding ?: return
        val metadata = metadata ?: return
        val libraryEntries = libraryEntries(
            bookLibrary.get(), metadata
        )

        downloadProgressTracker.updateDownloadProgress(
            binding = binding.booklibraryuiDetailCoverHeaderContainer,
            metadata = metadata,
            libraryEntries = libraryEntries
        )

        setButtonStates(binding, metadata, libraryEntries)
        updateSecondaryButtons(binding, metadata, libraryEntries)

        // The menu gets fresh state only while it is open, and the completion flag is read again
        // from the store each time.
        bookActionsMenuController?.let {
            readBooksListStore.get { readBooksListStore ->
                it.update(
                    libraryEntries = libraryEntries,
                    metadata = metadata,
                    isRead = isAnyCompleted(readBooksListStore.value, metadata.guids())
                )
            }
        }
    }

    /**
     * Skipped in TRACK mode. The existing audiobook player of the item's library entry, null when
     * there is none, is handed to the song list along with a cell size derived from the current
     * metadata's cover.
     */
    private fun populateSongs(
        binding: BooklibraryuiFragmentBookDetailsBinding,
        metadata: BookMetadata
    ) {
        if (viewMode == ViewMode.TRACK) {
            return
        }

        val currentMetadata = this.metadata ?: return
        val bookLibrary = bookLibrary.get()
        val audiobookPlayer = bookLibrary
            ?.getOrCreateLibraryEntry(metadata)
            ?.existingAudiobookPlayer()

        val (_, smallImageSize) = coverInfo(currentMetadata)
        songListController.populateSongs(
            songsContainer = binding.bookDetailsSongsContainer,
            metadata = metadata,
            cellWidth = smallImageSize,
            resources = resources,
            layoutInflater = layoutInflater ?: return,
            audiobookPlayer = audiobookPlayer,
            coverInfoProvider = coverInfoProvider.get()
        )
    }

    // Lifecycle

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // Called whenever the library changes and from onViewCreated. Listeners are registered
        // again against the new library. Removing before adding keeps the song list controller
        // from being registered twice, and a full redraw follows.
        unregisterListenersRequiringMetadata()
        registerListenersRequiringMetadata()
        bookLibrary.removeAudiobookPlayerEventListener(songListController)
        bookLibrary.addAudiobookPlayerEventListener(songListController)

        updateAllViews(metadata)
    }

    /**
     * Metadata starts loading before any view exists, so results can arrive before onCreateView
     * and are drawn when the view is created. The unavailable-guid stream can close the screen at
     * any time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadMetadataWithAnalyticsCallback()
        appContentProvider.single.toObservable().flatMap {
            it.unavailableGuids
        }.subscribeBy {
            closeViewIfNeeded(
                unavailableGuids = it
            )
        }.disposeIn(disposeBag)
        getBookLoadingController()?.clearPromptState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Stored before anything else so that the viewState setter and the update methods can
        // reach the new views.
        val binding = BooklibraryuiFragmentBookDetailsBinding.inflate(inflater, container, false)
        this.binding = binding

        inflateTitleAuthorView(
            inflater = inflater,
            binding = binding.booklibraryuiDetailCoverHeaderContainer
        )

        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiSecondaryGradient.visibility =
            if (showSecondaryGradient) View.VISIBLE else View.GONE
        if (progressOverlayEnabled) {
            // A new overlay is created for every view when enabled, and it stays null otherwise.
            progressOverlay = BookProgressOverlay()
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Applied before any metadata arrives so that the header layout is right from the start.
        binding?.let { updateTopBar(it) }

        // Pushes a state that was recorded without a view into the loading and error overlays.
        viewState = viewState // Update views
        // When the library is already available this runs registration and a full redraw for
        // metadata that arrived earlier.
        bookLibrary.get()?.let { onBookLibraryUpdated(it) }
        binding?.booklibraryuiBookDetailLoadingError?.booklibraryuiLoadingErrorOverlayRetryButton?.setOnClickListener {
            // Retries the whole metadata load, which also rebuilds the rate presenter and logs the
            // open event again.
            loadMetadataWithAnalyticsCallback()
        }
        bookActionsButton = configureBookActionsButton(
            view = view,
            viewMode = viewMode,
        ) {
            openBookActionsMenu()
        }

        // Subscriptions made here go into viewDisposeBag and end when the view is destroyed.
        actionBarProvider.toObservable().flatMap {
            it.onButtonClicked
        }
            .subscribeBy { event ->
                if (event == ActionBarProvider.ButtonClick.BookActions) {
                    openBookActionsMenu()
                }
            }
            .disposeIn(viewDisposeBag)

        // Observations
        viewDisposeBag.addAll(
            relatedItemsHelper.bookSelected.subscribe { book ->
                openDetailFragment(book)
            },
            songListController.didClickCover.subscribe { trackId ->
                openAudiobook(
                    trackId
                )
            },
            songListController.didClickItem.subscribe { trackId ->
                showDetailsForTrack(
                    trackId
                )
            },
            ColorProvider.colorsUpdated.subscribeBy(
                onNext = {
                    updateAllViews(metadata)
                }
            )
        )
    }

    /**
     * Each resume refreshes positions for all guids, because playback or reading elsewhere may
     * have moved them, and uploads any positions not yet sent.
     */
    override fun onResume() {
        super.onResume()
        metadata?.guids()?.forEach {
            bookPositions.get { bookPositions ->
                bookPositions.requestUpdate(it)
            }
        }

        // Upload any unsent book positions
        positionSyncService.get { positionSyncService ->
            positionSyncService.value?.uploadPositions()
        }
    }

    override fun onDestroyView() {
        // Cleared first so that callbacks still in flight find no binding. clear() rather than
        // dispose() keeps viewDisposeBag reusable for the next view.
        binding = null
        relatedItemsHelper.onDestroyView()
        readingListController = null
        loadedBackgroundCoverUrl = null
        viewDisposeBag.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Disposing both bags ends every subscription that this fragment still holds.
        viewClosed = true
        bookLibrary.get()?.removeAudiobookPlayerEventListener(songListController)
        unregisterListenersRequiringMetadata()
        viewDisposeBag.dispose()
        disposeBag.dispose()
        super.onDestroy()
    }

    companion object {
        /**
         * Argument keys shared by the factories and the argument getters. Enums are stored as
         * ordinals.
         */
        private const val ITEM_GUID = "itemguid"
        private const val MEDIA_KIND_KEY = "mediakind"
        private const val DETAIL_MODE_KEY = "detailmode"
        private const val SECONDARY_ITEM_GUID = "secondaryguid"

        /**
         * A null kind leaves the kind key unset, so mediaKind resolves to MediaKind.entries[0]
         * instead of the loaded metadata kind.
         */
        fun createBookDetailsFragment(guid: Guid, kind: MediaKind? = null): BookDetailsFragment {
            val fragment = BookDetailsFragment()
            val args = Bundle()
            args.putParcelable(ITEM_GUID, guid)
            kind?.let { args.putInt(MEDIA_KIND_KEY, it.ordinal) }
            args.putInt(DETAIL_MODE_KEY, ViewMode.BOOK.ordinal)
            fragment.arguments = args
            return fragment
        }

        /**
         * The album goes in ITEM_GUID and the track in SECONDARY_ITEM_GUID, with TRACK mode.
         */
        fun createTrackDetailsFragment(
            albumGuid: Guid,
            trackGuid: Guid,
            kind: MediaKind
        ): BookDetailsFragment {
            val fragment = BookDetailsFragment()
            val args = Bundle()
            args.putParcelable(ITEM_GUID, albumGuid)
            args.putParcelable(SECONDARY_ITEM_GUID, trackGuid)
            args.putInt(MEDIA_KIND_KEY, kind.ordinal)
            args.putInt(DETAIL_MODE_KEY, ViewMode.TRACK.ordinal)
            fragment.arguments = args
            return fragment
        }

        /**
         * The nesting is the opposite of tracks: ITEM_GUID holds the episode and
         * SECONDARY_ITEM_GUID holds the series, which loadMetadata requires for the PODCAST kind.
         */
        fun createPodcastDetailsFragment(podcastGuid: Guid, episodeGuid: Guid): BookDetailsFragment {
            val fragment = BookDetailsFragment()

            val args = Bundle()
            args.putParcelable(ITEM_GUID, episodeGuid)
            args.putParcelable(SECONDARY_ITEM_GUID, podcastGuid)

            args.putInt(MEDIA_KIND_KEY, MediaKind.PODCAST.ordinal)
            args.putInt(DETAIL_MODE_KEY, ViewMode.BOOK.ordinal)
            fragment.arguments = args

            return fragment
        }
    }
}
