/*
 * Shows a search screen that runs the typed query against a search results provider and displays
 * the matches in a book list. Each text change or submit pushes the trimmed query into a subject.
 * That stream is debounced, switch-mapped to a provider search limited by media kinds and an
 * optional category, and observed on the UI scheduler, which toggles the list, the no-results view
 * and the initial background. Companion factories store the title, category and kind in the
 * arguments. The subscription is made in onCreateView, cleared in onDestroyView and disposed in
 * onDestroy; binding and searchView are non-null only between onCreateView and onDestroyView.
 */
package fi.selbenix.booklibraryui.fragments

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.binding.FontProvider
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentSearchBinding
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.search.SearchResultsProvider
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.DownloadError
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import java.util.concurrent.TimeUnit

class SearchFragment : ActionBarUpdatingFragment() {

    /**
     * Stored in the arguments by ordinal and read back with values()[ordinal], so reordering these
     * constants changes which kind a saved fragment searches.
     */
    enum class SearchMediaKind {
        ALL,
        BOOKS,
        MUSIC,
        PODCASTS
    }

    /**
     * Set by setShowKeyboardOnResume and cleared the first time onResume acts on it, so it takes
     * effect only once.
     */
    private var showKeyboardOnResume: Boolean = false

    private fun configureSearchView(searchView: SearchView): SearchView {
        customizeSearchView(searchView)
        // Both callbacks push the whole current query rather than the callback argument; the
        // debounce downstream collapses bursts of keystrokes into one search.
        searchView.setOnQueryTextListener(object :
                SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                performSearch()
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                performSearch()
                searchView.clearFocus()
                return true
            }
        })
        return searchView
    }

    @SuppressLint("RestrictedApi")
    private fun customizeSearchView(view: SearchView) {
        // The !! throws if the SearchView layout has no view with this id.
        val textView = view.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)!!
        textView.apply {
            typeface = FontProvider.searchViewFont ?: Typeface.DEFAULT
        }
    }

    @Suppress("CheckResult")
    private fun displaySearchResults(searchResults: List<Metadata>) {
        // Returns without doing anything once the view is destroyed and binding is null.
        val bookListview = binding?.booklibraryBookListView?.root ?: return
        val noResults = binding?.booklibraryuiSearchNoResults ?: return
        val initialSearchBackground = binding?.booklibrarySearchInitialBackground?.root ?: return
        // Scrolls to the top so a new result set starts at its first item.
        bookListview.scrollToPosition(0)
        if (searchResults.isNotEmpty()) {
            bookListview.visibility = View.VISIBLE
            noResults.visibility = View.GONE
        } else {
            bookListview.visibility = View.GONE
            noResults.visibility = View.VISIBLE
        }
        initialSearchBackground.visibility = View.GONE
        helper?.onBookListShouldUpdate(BookListFragmentHelper.bookListFilteredBooks(searchResults))
    }

    /**
     * Note this is NOT the query.
     */
    private val categoryName: String?
        get() {
            // Passed as the category argument of every provider search; null for the top-level and
            // kind-specific fragments.
            return arguments?.getString(KEY_CATEGORY_NAME)
        }

    private fun handleError(error: Throwable) {
        Log.error(error)
        // The error is always logged, but no toast is shown while the fragment has no context.
        val context = context ?: return
        // DownloadError and IOException get the network message; any other throwable gets the
        // generic search error.
        Toast.makeText(
            context,
            when (error) {
                is DownloadError,
                is IOException -> fi.selbenix.booklibraryui.R.string.audiobooksNetworkError
                else -> fi.selbenix.booklibraryui.R.string.booklibraryui_search_error
            },
            Toast.LENGTH_LONG
        ).show()
    }

    private val onlyBooksAndAudiobooksInBookSearch: Boolean
        get() = resources.getBoolean(fi.selbenix.booklibraryui.R.bool.booklibraryui_only_books_and_audiobooks_in_all_books)

    private val searchMediaKind: SearchMediaKind
        get() {
            val arguments = arguments ?: return SearchMediaKind.ALL
            // getInt returns 0 for a missing key, which is ALL's ordinal, so a category fragment
            // also searches all kinds. For example, MUSIC is stored as 2 and values()[2] gives
            // MUSIC.
            val value = arguments.getInt(KEY_SEARCH_KIND)
            return SearchMediaKind.values()[value]
        }

    /**
     * Note this is NOT the query.
     */
    private val title: String?
        get() {
            return arguments?.getString(KEY_TITLE, null)
        }

    /**
     * Created in onCreate only when a context is available, so every use is null-safe.
     */
    private var helper: BookListFragmentHelper? = null

    private var searchView: SearchView? = null

    private val resultsProvider: ProviderSingleWrapper<SearchResultsProvider> = Provider.searchResultsProvider
    /**
     * A PublishSubject keeps no value, so a query pushed before setupSearchObservable subscribes
     * is dropped.
     */
    private val searchTextSubject: PublishSubject<String> = PublishSubject.create()
    private val disposeBag = CompositeDisposable()

    private fun performSearch() {
        // Falls back to an empty query before the SearchView exists or after it is released.
        val query = searchView?.query?.toString()?.trim() ?: ""
        searchTextSubject.onNext(query)
    }

    private fun setupSearchObservable() {
        val kind = searchMediaKind
        val mediaKinds = when (kind) {
            SearchMediaKind.ALL -> listOf(MediaKind.BOOK, MediaKind.ALBUM, MediaKind.PLAYLIST, MediaKind.PODCAST)
            SearchMediaKind.BOOKS -> listOf(MediaKind.BOOK)
            SearchMediaKind.MUSIC -> listOf(MediaKind.ALBUM, MediaKind.PLAYLIST)
            SearchMediaKind.PODCASTS -> listOf(MediaKind.PODCAST)
        }
        // Decides whether the podcast filter below can apply.
        val isBookSearch = searchMediaKind == SearchMediaKind.BOOKS
        // With a 500 ms debounce, typing "cat" quickly sends one search for "cat". switchMap
        // disposes a search still in flight when a newer query arrives, so stale results never
        // overwrite newer ones. An error reaching onError ends the subscription, so later queries
        // do not search until onCreateView subscribes again.
        val disposable = searchTextSubject
                .debounce(500, TimeUnit.MILLISECONDS, UiScheduler.scheduler)
                .switchMap { query: String ->
                    if (!query.isBlank()) {
                        RichieErrorReporting.addBreadcrumb("Search query: $query")
                        RichieErrorReporting.addBreadcrumb("Search kind filters: $mediaKinds")
                    }
                    resultsProvider.single
                        .flatMap { provider ->
                            provider.search(
                                query,
                                mediaKinds,
                                categoryName
                            )
                        }
                        .toObservable()
                    // The results arrive on a network thread; the views are updated on the main thread.
                }.observeOn(UiScheduler.scheduler).subscribeBy(
                    onError = { this@SearchFragment.handleError(it) },
                    onNext = {
                        when (it) {
                            is SearchResultsProvider.Result.Success -> {
                                // Identical successful results are not displayed again
                                if (it != latestResult) {
                                    // Podcasts are removed only for BOOKS fragments when the
                                    // resource flag is true; every other kind shows the provider's
                                    // list unchanged.
                                    val filteredResults = if (isBookSearch && onlyBooksAndAudiobooksInBookSearch) {
                                        it.results.filterNot { it.isPodcast }
                                    } else {
                                        it.results
                                    }
                                    displaySearchResults(filteredResults)
                                }
                            }
                            is SearchResultsProvider.Result.InvalidQuery -> {
                                // Shows the initial background instead of a list or the no-results
                                // view.
                                showBackgroundView()
                            }
                            is SearchResultsProvider.Result.Error -> {
                                handleError(it.error)
                            }
                        }
                        latestResult = it
                    }
                )
        // Holding the subscription here lets onDestroyView clear it and onDestroy dispose it.
        disposeBag.add(disposable)
    }

    /**
     * Hides both result views and shows only the initial background.
     */
    private fun showBackgroundView() {
        binding?.booklibraryBookListView?.root?.visibility = View.GONE
        binding?.booklibraryuiSearchNoResults?.visibility = View.GONE
        binding?.booklibrarySearchInitialBackground?.root?.visibility = View.VISIBLE
    }

    override val actionBarId: Int? get() {
        // A fragment built with a title, from either the category or the kind factory, returns no
        // navigation id; only the top-level fragment uses the search navigation id.
        if (title != null) {
            return null
        }
        return fi.selbenix.booklibraryui.R.id.booklibraryui_navigation_search
    }

    override val actionBarTitle: String? get() {
        return title
    }

    /**
     * Read from resources on each access, so it follows the current configuration.
     */
    override val isActionBarHidden: Boolean
        get() = resources.getBoolean(fi.selbenix.booklibraryui.R.bool.booklibraryui_hide_search_top_bar)

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // Reruns the current query so results reflect the changed library.
        performSearch()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            helper = BookListFragmentHelper(it)
            // Runs the current query at once when the library is already loaded.
            Provider.bookLibrary.get()?.let { onBookLibraryUpdated(it) }
        }
    }

    private var binding: BooklibraryuiFragmentSearchBinding? = null

    /**
     * Starts as InvalidQuery, and any result replaces it, including errors. An error in between
     * therefore lets the same success display again.
     */
    private var latestResult: SearchResultsProvider.Result = SearchResultsProvider.Result.InvalidQuery

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val searchBinding = BooklibraryuiFragmentSearchBinding.inflate(inflater, container, false)
        // The list is set up before the query listener and subscription exist, so results always
        // have a configured list to go to.
        helper?.setupView(
            searchBinding.booklibraryBookListView.root,
            searchBinding.fragmentSearchBookType.root,
            listOf(Filter.ALL)
        )
        searchView = configureSearchView(searchBinding.fragmentSearchSearchView)
        setupSearchObservable()
        if (latestResult is SearchResultsProvider.Result.InvalidQuery) {
            showBackgroundView()
        }
        binding = searchBinding
        return searchBinding.root
    }

    override fun onDestroy() {
        // After dispose, the CompositeDisposable disposes anything later added to it, so it cannot
        // be reused.
        disposeBag.dispose()
        searchView?.clearFocus()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // clear disposes the current subscription but keeps the container usable, so the next
        // onCreateView can add a new one.
        disposeBag.clear()
        helper?.onDestroy()
        searchView = null
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        if (showKeyboardOnResume) {
            // Toggling iconified to true and then false expands the SearchView again, which
            // focuses its text field.
            searchView?.isIconified = true
            searchView?.isIconified = false
            showKeyboardOnResume = false
        }
    }

    /**
     * Calling this will trigger the keyboard being shown when the fragment is resumed.
     */
    internal fun setShowKeyboardOnResume() {
        showKeyboardOnResume = true
    }

    companion object {
        private const val KEY_SEARCH_KIND = "searchkind"
        private const val KEY_CATEGORY_NAME = "categoryname"
        private const val KEY_TITLE = "title"

        fun topLevelFragment(): SearchFragment {
            // Has no arguments, so it searches ALL kinds with no category and shows the search
            // navigation id.
            return SearchFragment()
        }

        fun categorySearchFragment(
            title: String,
            categoryName: String
        ): SearchFragment {
            return SearchFragment().apply {
                this.arguments = Bundle().apply {
                    // The title drives actionBarTitle and removes the navigation id, while the
                    // category narrows every search.
                    putString(KEY_TITLE, title)
                    putString(KEY_CATEGORY_NAME, categoryName)
                }
            }
        }

        fun kindSpecificSearchFragment(
            title: String,
            kind: SearchMediaKind
        ): SearchFragment {
            return SearchFragment().apply {
                this.arguments = Bundle().apply {
                    putString(KEY_TITLE, title)
                    // Stores the ordinal that searchMediaKind turns back into the enum.
                    putInt(KEY_SEARCH_KIND, kind.ordinal)
                }
            }
        }
    }
}
