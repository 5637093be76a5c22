/*
 * Shows a composition as a grid list for the featured, music or podcasts tab or for a category
 * page, with the mode chosen only by the arguments Bundle that the companion factories set. A load
 * starts in onCreate, in onBookLibraryUpdated and again in onCreateView when an earlier load was
 * cleared. createViewModel works out the composition name, podcast inclusion and source
 * preference, then subscribes through compositionProvider and viewModelProvider. Each view model
 * goes to the adapter, and errors switch to the error overlay. viewModelDisposeBag holds the load
 * subscription and viewLifecycleDisposeBag holds view-scoped ones, and onDestroyView clears both
 * and drops every view reference.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.DynamicColumnsGridLayoutManager
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.adapters.CompositionListAdapter
import fi.selbenix.booklibraryui.analytics.EventLoggingHelper
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentCompositionBinding
import fi.selbenix.booklibraryui.feed.SourcePreference
import fi.selbenix.booklibraryui.feed.ViewState
import fi.selbenix.booklibraryui.fragments.details.openDetailFragment
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModel
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModelProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class CompositionFragment : ActionBarUpdatingFragment() {
    private val compositionProvider = Provider.compositionProvider
    private val appconfigStore = Provider.appconfigStore

    private val viewModelProvider = CompositionViewModelProvider()
    /**
     * Holds at most the current load subscription, because createViewModel clears it before adding
     * a new one. It is cleared in onDestroyView so that onCreateView can see an empty bag and
     * reload, and it is disposed for good in onDestroy.
     */
    private val viewModelDisposeBag = CompositeDisposable()
    private val bookLibraryController = Provider.bookLibraryController

    /**
     * Subscriptions that must not outlive the view, such as the colorsUpdated one from
     * onViewCreated. It is cleared in onDestroyView and disposed in onDestroy.
     */
    private val viewLifecycleDisposeBag = CompositeDisposable()
    /**
     * Non-null only between onCreateView and onDestroyView. setViewVisibility returns early while
     * it is null, so results that arrive without a view change no visibility.
     */
    private var binding: BooklibraryuiFragmentCompositionBinding? = null

    /**
     * True only on the featured tab and only when the resource flag is on. It also hides the
     * action bar, is passed to each view model, and gates the header refresh.
     */
    private val showLogo: Boolean
        get() {
            if (!isFeaturedFragment) {
                return false
            }
            return resources.getBoolean(R.bool.booklibraryui_show_featured_logo)
        }

    private val showPodcastItemsInFeatured: Boolean
        get() = resources.getBoolean(R.bool.booklibraryui_show_podcast_items_in_featured)

    /**
     * Never shown on the featured tab or on any other page without a category, except the music
     * and podcasts tabs, and even then only when the resource flag allows it.
     */
    private val showSearchButton: Boolean
        get() {
            if (category == null && !isMusicFragment && !isPodcastsFragment) {
                return false
            }
            return resources.getBoolean(R.bool.booklibraryui_search_button_in_composition_category)
        }

    private val isFeaturedFragment: Boolean
        get() = actionBarId == Tab.FEATURED.id

    private val isMusicFragment: Boolean
        get() = actionBarId == Tab.MUSIC.id

    private val isPodcastsFragment: Boolean
        get() = actionBarId == Tab.PODCASTS.id

    /**
     * The getter reads the "category" argument on every access, so a non-null value here is what
     * marks a category page throughout the class.
     */
    var category: String? = null
        get() = arguments?.getString("category")
        private set

    var compositionName: String? = null
        get() = arguments?.getString("compositionname")
        private set

    override val isActionBarHidden: Boolean
            get() = showLogo

    /**
     * Reloads with the default source preference, which is LOCAL unless this is a category page.
     */
    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        createViewModel()
    }

    // The composition given in the arguments, or else the one configured for the featured or podcasts tab
    private fun compositionName(): String? {
        // The argument name wins, so category pages and the music tab ("_music") never reach the
        // appconfig lookup. The featured tab uses entry 0 and the podcasts tab entry 1, and
        // getOrNull yields null when the list is too short.
        val appconfig = appconfigStore.get()?.appconfig
        compositionName?.let { return it }
        if (isFeaturedFragment) {
            return appconfig?.appContentCompositions?.getOrNull(0)
        }
        if (isPodcastsFragment) {
            return appconfig?.appContentCompositions?.getOrNull(1)
        }
        return null
    }

    private fun createViewModel(preference: SourcePreference? = null) {
        // With no name nothing is loaded, so the view stays in whatever state onCreateView set,
        // normally LOADING.
        val compositionName = compositionName() ?: return

        //Let's get podcast content always with composition when
        //a) Configuration flag is on and we are on featured tab
        //b) We are on category page e.g. tag page
        //c) We are on podcasts tab
        val includePodcasts = (category != null ||
                (isFeaturedFragment && showPodcastItemsInFeatured) ||
                isPodcastsFragment)

        //We want to always make network call from category page.
        val sourcePreference = if (category != null) {
            // Category pages ignore the preference argument, so a retry there behaves the same as
            // a first load.
            SourcePreference.NETWORK
        } else {
            //Default is to always try local first.
            preference ?: SourcePreference.LOCAL
        }

        // Worked cases: on the featured tab with the podcast flag on and no preference, the call
        // gets includePodcasts=true, LOCAL and notCategoryPage=true. On a category page it gets
        // true, NETWORK and false. On the music tab it gets false, LOCAL and true.
        val notCategoryPage = category == null

        createViewModel(compositionName,
            includePodcasts,
            sourcePreference,
            notCategoryPage)
    }

    private fun createViewModel(
        compositionName: String,
        includePodcasts: Boolean = false,
        sourcePreference: SourcePreference = SourcePreference.LOCAL,
        notCategoryPage: Boolean
    ) {
        // clear disposes the previous load but keeps the bag usable, so only the newest
        // subscription can update the list.
        viewModelDisposeBag.clear()

        // Waits for the composition provider, fetches the named composition with the chosen
        // source, then switches to the view model stream for it. Every view model emitted goes to
        // setContentVisible.
        val disposable = compositionProvider.single.flatMap { it.composition(compositionName, sourcePreference, notCategoryPage) }.toObservable().flatMap {
            viewModelProvider.viewModel(it, includePodcasts, showLogo)
        }.subscribeBy(onError = {
            Log.warn(it)

            // always clear the etag of this composition after an error
            compositionName()?.let {
                // The name is worked out again with compositionName() rather than taken from the
                // parameter.
                compositionProvider.get()?.clearEtag(it)
            }

            // only show error if there is no cached ui available
            if (listViewAdapter?.viewModel == null) {
                setViewVisibility(ViewState.ERROR)
            }
        }, onNext = ::setContentVisible)

        viewModelDisposeBag.add(disposable)
    }

    /**
     * This field and the three below hold view-scoped objects: they are set in onCreateView and
     * reset to null in onDestroyView.
     */
    private var bookListItemWidthCalculator: BookListItemWidthCalculator? = null
    private var listView: RecyclerView? = null
    private var listViewManager: GridLayoutManager? = null
    private var listViewAdapter: CompositionListAdapter? = null

    private val alternateColorsInPodcastList: Boolean
        get() = resources.getBoolean(R.bool.booklibraryui_alternate_colors_in_podcast_list)

    companion object {
        // Category pages have no "actionbarid", so none of the tab checks match by design of these
        // arguments. The optional "booklistname" is what enables the category search button
        // action.
        fun createCategoryFragment(
            categoryTitle: String,
            categoryCompositionName: String,
            bookListName: String?
        ): CompositionFragment {
            return CompositionFragment().apply {
                arguments = Bundle().apply {
                    putString("category", categoryTitle)
                    putString("compositionname", categoryCompositionName)
                    bookListName?.let { putString("booklistname", it)  }
                }
            }
        }

        fun createMusicFragment(): CompositionFragment {
            return CompositionFragment().apply {
                arguments = Bundle().apply {
                    putString("compositionname", "_music")
                    putInt("actionbarid", Tab.MUSIC.id)
                }
            }
        }

        // The podcasts and featured factories give no composition name, so compositionName()
        // resolves it from appconfig each time.
        fun createPodcastsFragment(): CompositionFragment {
            return CompositionFragment().apply {
                arguments = Bundle().apply {
                    putInt("actionbarid", Tab.PODCASTS.id)
                }
            }
        }

        fun createFeaturedFragment(): CompositionFragment {
            return CompositionFragment().apply {
                arguments = Bundle().apply {
                    putInt("actionbarid", Tab.FEATURED.id)
                }
            }
        }
    }

    /**
     * A category page without "booklistname" opens nothing on click. The featured tab never gets
     * here, because showSearchButton is false there.
     */
    private fun onSearchButtonClicked() {
        if (category != null) {
            val bookListName = bookListNameForSearch
            if (bookListName != null) {
                openFragmentInCurrentBookLibraryTab(
                    SearchFragment.categorySearchFragment(category ?: "", bookListName)
                )
            }
        } else if (isMusicFragment) {
            openFragmentInCurrentBookLibraryTab(
                SearchFragment.kindSpecificSearchFragment(
                    resources.getString(R.string.booklibraryui_title_search),
                    SearchFragment.SearchMediaKind.MUSIC
                )
            )
        } else if (isPodcastsFragment) {
            openFragmentInCurrentBookLibraryTab(
                SearchFragment.kindSpecificSearchFragment(
                    resources.getString(R.string.booklibraryui_title_search),
                    SearchFragment.SearchMediaKind.PODCASTS
                )
            )
        }
    }

    /**
     * Shows the spinner first, then forces a network load, so a failed local read is not simply
     * repeated.
     */
    private fun retryLoadingContent() {
        setViewVisibility(ViewState.LOADING)
        createViewModel(SourcePreference.NETWORK)
    }

    /**
     * When no view exists the adapter is null and this only records nothing. onCreateView later
     * picks the model up from viewModelProvider.
     */
    private fun setContentVisible(viewModel: CompositionViewModel) {
        listViewAdapter?.viewModel = viewModel
        setViewVisibility(ViewState.CONTENT)
    }

    /**
     * Each state leaves exactly one of the list, the loading overlay and the error overlay
     * visible.
     */
    private fun setViewVisibility(viewState: ViewState) {
        val binding = binding ?: return
        when (viewState) {
            ViewState.CONTENT -> {
                binding.booklibraryuiCompositionView.visibility = View.VISIBLE
                binding.booklibraryuiCompositionLoading.root.visibility = View.GONE
                binding.booklibraryuiCompositionLoadingError.root.visibility =
                    View.GONE
            }
            ViewState.LOADING -> {
                binding.booklibraryuiCompositionView.visibility = View.GONE
                binding.booklibraryuiCompositionLoading.root.visibility = View.VISIBLE
                binding.booklibraryuiCompositionLoadingError.root.visibility =
                    View.GONE
            }
            ViewState.ERROR -> {
                binding.booklibraryuiCompositionView.visibility = View.GONE
                binding.booklibraryuiCompositionLoading.root.visibility = View.GONE
                binding.booklibraryuiCompositionLoadingError.root.visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * The logo header is adapter position 0, so only that row is rebound when the action bar
     * changes.
     */
    fun updateHeader() {
        if (showLogo) {
            listViewAdapter?.notifyItemChanged(0)
        }
    }

    /**
     * No factory here sets "title", so the title is null unless a caller supplies it.
     */
    override val actionBarTitle: String?
        get() = category ?: arguments?.getString("title")

    override val actionBarId: Int?
        get() = arguments?.getInt("actionbarid")

    /**
     * Only the podcasts tab with the alternate-colors flag gets a custom row colouring. Every
     * other case passes null to the adapter.
     */
    private fun viewConfiguration(): CompositionListAdapter.CompositionViewConfiguration? {
        if (isPodcastsFragment && alternateColorsInPodcastList) {
            return CompositionListAdapter.CompositionViewConfiguration(ColorProvider.podcastListMainTextColor,
                ColorProvider.podcastListMainBackgroundColor,
                ColorProvider.podcastListAlternateTextColor,
                ColorProvider.podcastListAlternateBackgroundColor,
                false)
        }
        return null
    }

    /**
     * Every selection opens a new fragment inside the current book library tab instead of
     * replacing the tab.
     */
    private val adapterListener = object : CompositionListAdapter.Listener {
        override fun onBookSelected(metadata: Metadata) {
            openDetailFragment(metadata)
        }

        override fun onBookListSelected(bookListName: String, title: String) {
            // The resolved composition name and the category travel with the book list, so that
            // fragment knows where it was opened from.
            openFragmentInCurrentBookLibraryTab(
                BookListFragment.createFragment(bookListName, title, compositionName(), category)
            )
        }

        override fun onPodcastSelected(title: String, guids: List<Guid>?, podguid: Guid?) {
            // A list of guids takes precedence over a single podcast guid. With neither, only a
            // warning is logged and nothing opens.
            val fragment: ActionBarUpdatingFragment = when {
                guids != null -> PodcastListFragment.createPodcastListFragment(title, guids)
                podguid != null -> PodcastFragment.createPodcastFragment(title, podguid)
                else -> {
                    Log.warn { "No books or podcast id given" }
                    return
                }
            }

            openFragmentInCurrentBookLibraryTab(fragment)
        }
    }

    /**
     * An INLINE_BOOK item fills one column, and every other item, or a missing model or item,
     * spans the full row. For example, with 3 columns an inline book takes 1 span and a header
     * takes 3.
     */
    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            val viewModel = viewModelProvider.getViewModel()
            val item = viewModel?.items?.get(position)

            return when (item?.type) {
                CompositionViewModel.Item.Type.INLINE_BOOK -> 1
                else -> listViewManager?.spanCount ?: 1
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Starts loading before any view exists, so the first result may be ready by the time
        // onCreateView runs.
        Provider.bookLibrary.get()?.let {
            onBookLibraryUpdated(it)
        }

        // The category-open event is logged once per fragment creation, not per view creation.
        category?.let(EventLoggingHelper::didOpenCategory)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding = BooklibraryuiFragmentCompositionBinding.inflate(inflater, container, false).also {
            this.binding = it
        }

        val listWidthCalculator = BookListItemWidthCalculator(
            binding.booklibraryuiCompositionView,
            BookListAdapter.ListType.VERTICAL)
        // The column count adapts to the width, bounded by the item width including padding that
        // the calculator measured. The span lookup is attached here so mixed full-width and
        // single-column rows share one grid.
        this.listViewManager = DynamicColumnsGridLayoutManager(requireContext()).also {
            it.maxColumnWidth = listWidthCalculator.itemWidthWithPadding
            it.spanSizeLookup = spanSizeLookup
        }

        this.listViewAdapter = CompositionListAdapter(
            inflater,
            adapterListener,
            listWidthCalculator,
            viewConfiguration(),
            bookLibraryController.get()?.featuredHeaderViewUpdater)

        // A model that is already available is shown at once. Otherwise the spinner stays until
        // the subscription delivers a model.
        viewModelProvider.getViewModel()?.let { viewModel ->
            setContentVisible(viewModel)
        } ?: setViewVisibility(ViewState.LOADING)

        // A load cleared by an earlier onDestroyView is started again for the new view.
        if (viewModelDisposeBag.size() == 0) {
            Provider.bookLibrary.get()?.let {
                onBookLibraryUpdated(it)
            }
        }

        this.bookListItemWidthCalculator = listWidthCalculator

        // Nested scrolling is turned off for the list.
        this.listView = binding.booklibraryuiCompositionView.apply {
            layoutManager = listViewManager
            adapter = listViewAdapter
            isNestedScrollingEnabled = false
        }
        if (showLogo) {
            // Runs in the view lifecycle scope, so collecting actionBarUpdated stops with the
            // view. It first waits for the controller, and valueOrThrow can throw if none arrives.
            this.viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
                val controller = bookLibraryController.single.valueOrThrow()
                controller.actionBarUpdated.onEach {
                    updateHeader()
                }.launchIn(this@launchWithOuterScope)
            }
        }
        // The retry button lives inside the included error overlay layout.
        binding.booklibraryuiCompositionLoadingError.booklibraryuiLoadingErrorOverlayRetryButton.setOnClickListener {
            retryLoadingContent()
        }

        return binding.root
    }

    override fun onDestroy() {
        // dispose, unlike clear, leaves the bags unusable, which suits this final lifecycle step.
        viewModelDisposeBag.dispose()
        viewLifecycleDisposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // The calculator is told to release its hold on the list view before every view reference
        // is dropped.
        bookListItemWidthCalculator?.onDestroy()
        bookListItemWidthCalculator = null
        listView = null
        listViewAdapter = null
        listViewManager = null
        binding = null
        // Clearing stops any pending load from touching the destroyed view and leaves the bag
        // empty, which is the signal onCreateView checks to reload.
        viewModelDisposeBag.clear()
        viewLifecycleDisposeBag.clear()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Records which composition was on screen, using the same resolution as loading, so a null
        // name is reported as "null".
        RichieErrorReporting.addBreadcrumb("Composition name: " + compositionName())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A colour change rebinds every row, because any row may use ColorProvider colours.
        ColorProvider.colorsUpdated.subscribeBy {
            listViewAdapter?.notifyDataSetChanged()
        }.disposeIn(viewLifecycleDisposeBag)

        if (showSearchButton) {
            (view.findViewById<View>(R.id.booklibraryui_action_bar_right_button) as? ImageButton)?.apply {
                setImageResource(R.drawable.booklibraryui_search_button)
                visibility = View.VISIBLE
                setOnClickListener { onSearchButtonClicked() }
            }
        }
    }

    /**
     * Get book list name that is used for search.
     */
    private val bookListNameForSearch: String? get() = arguments?.getString("booklistname")
}
