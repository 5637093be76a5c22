/*
 * Shows the items named by a list of GUIDs in a grid, with a radio-group filter for all items,
 * audiobooks or ebooks. createPodcastListFragment stores a title and the GUID strings in the
 * arguments, and onCreate reads them back. onCreateView builds the grid, adapter and filter
 * controller, then loads metadata through the shared content provider. The loaded list and its
 * audio subset are cached in fields, so a filter change only refilters the cache, while a library
 * update loads everything again. Subscriptions go into one CompositeDisposable that is cleared
 * when the view is destroyed.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.DynamicColumnsGridLayoutManager
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.controllers.FilterRadioGroupSelectorController
import fi.selbenix.booklibraryui.controllers.FilterSelector
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookListBinding
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.fragments.details.openDetailFragment
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class PodcastListFragment : ActionBarUpdatingFragment(), FilterSelector.SelectionListener {

    private var bookTypeSelectorController: FilterRadioGroupSelectorController? = null
    private var listViewAdapter: BookListAdapter? = null
    private var listView: RecyclerView? = null
    private var listViewManager: RecyclerView.LayoutManager? = null
    private var segmentedControl: RadioGroup? = null
    /**
     * These hold the last loaded metadata and live in the fragment rather than the view, so they
     * survive view recreation until the next load replaces them.
     */
    private var books: List<Metadata>? = null
    private var audiobooks: List<Metadata>? = null
    private var podcastActionBarId: Int? = null
    private var podcastTitle: String? = null
    private var bookGuids: List<Guid>? = null
    /**
     * Last filter chosen by the user or forced by updateBooks; while null, updateBooks treats it
     * as ALL.
     */
    private var currentFilter: Filter? = null

    private val contentProvider: ProviderSingleWrapper<AppContentProvider> = Provider.appContentProvider
    /**
     * Cleared rather than disposed in onDestroyView, so it still accepts new subscriptions when
     * the view is created again.
     */
    private val disposeBag: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        podcastTitle = arguments?.getString("podcasttitle")
        // mapNotNull drops any string for which Guid.newGuid returns null, so malformed GUIDs are
        // skipped instead of failing. A missing argument leaves bookGuids null, which updateBooks
        // reads as an empty list.
        bookGuids = arguments?.getStringArrayList("bookguids")?.mapNotNull {
            Guid.newGuid(it)
        }
    }

    @Suppress("MagicNumber")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = BooklibraryuiFragmentBookListBinding.inflate(inflater, container, false)

        run {
            // Configure list view and its manager and adapter
            val recyclerView = binding.booklibraryBookListView.root
            val itemWidthCalculator =
                BookListItemWidthCalculator(recyclerView, BookListAdapter.ListType.VERTICAL)
            // Caps each column at the width one item needs including padding, as measured for a
            // vertical list.
            listViewManager = DynamicColumnsGridLayoutManager(requireContext()).apply {
                maxColumnWidth = itemWidthCalculator.itemWidthWithPadding
            }
            listViewAdapter = BookListAdapter(
                LayoutInflater.from(context),
                itemWidthCalculator,
                selectionListener = { openDetailFragment(it) }
            )
            recyclerView.layoutManager = listViewManager
            recyclerView.adapter = listViewAdapter
            listView = recyclerView
        }

        // Configure the segmented control
        val segmentedControl = binding.fragmentLibraryBookType.root
        // Passing this fragment as the listener makes the controller report user choices through
        // onSelectionDidChange.
        bookTypeSelectorController =
            FilterRadioGroupSelectorController(
                segmentedControl,
                this,
                BookListFragmentHelper.bookListFilters
            )
        this.segmentedControl = segmentedControl

        // And update the books
        updateBooks().disposeIn(disposeBag)

        // Rebinds every row when the colours change so the new colours are drawn.
        ColorProvider.colorsUpdated.subscribeBy(
            onNext = { listViewAdapter?.notifyDataSetChanged() },
        ).disposeIn(disposeBag)

        return binding.root
    }

    /**
     * Drops all view references so the detached views can be collected. Clearing the bag stops
     * pending loads from writing into a destroyed view.
     */
    override fun onDestroyView() {
        listViewAdapter = null
        listViewManager = null
        listView = null
        segmentedControl = null
        bookTypeSelectorController?.onDestroyView()
        bookTypeSelectorController = null
        disposeBag.clear()

        super.onDestroyView()
    }

    override val actionBarId: Int? get() {
        return podcastActionBarId
    }

    override val actionBarTitle: String? get() {
        return podcastTitle
    }

    /**
     * Refilters the cached metadata without reloading anything.
     */
    override fun onSelectionDidChange(filter: Filter) {
        Log.debug { filter.toString() }
        currentFilter = filter
        setBookType(filter)
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // Reloads with the same GUIDs; the new subscription joins the bag and is cleared along
        // with the view.
        updateBooks().disposeIn(disposeBag)
    }

    /**
     * Updates the book list with all books by default
     */
    @Suppress("MagicNumber")
    private fun updateBooks(): Disposable =
        contentProvider.single
            .flatMap { contentProvider -> contentProvider.itemMetadata(bookGuids ?: listOf()) }
            .subscribeBy { books ->
                // Save the book metadata
                this.books = books
                this.audiobooks = books.filter { it.hasAudio }

                // Hide the filter control if all objects are audiobooks
                val hideAudiobooks = books.all { it.hasAudio && !it.hasText }
                // Or if all objects are ebooks
                val hideEbooks = books.all { it.hasText && !it.hasAudio }

                if (hideAudiobooks || hideEbooks) {
                    segmentedControl?.visibility = View.GONE
                    // With the control hidden, any earlier filter is reset so no items stay
                    // filtered out of sight.
                    currentFilter = Filter.ALL
                } else {
                    segmentedControl?.visibility = View.VISIBLE
                }

                // And show the books for the current filter
                setBookType(currentFilter ?: Filter.ALL)
            }

    /**
     * Sets the type of books to display
     */
    private fun setBookType(bookType: Filter) {
        // An item with both audio and text appears under both AUDIOBOOKS and EBOOKS; any other
        // filter value passes null to the adapter.
        val bookArray = when (bookType) {
            Filter.ALL -> books
            Filter.AUDIOBOOKS -> audiobooks
            Filter.EBOOKS -> books?.filter { it.hasText }
            else -> null
        }
        setBooks(bookArray)
    }

    @Suppress("MagicNumber")
    private fun setBooks(books: List<Metadata>?) {
        listViewAdapter?.setBooks(books)
        // Jumps back to the first item after every list change, including a plain refilter.
        listViewManager?.scrollToPosition(0)
    }

    companion object {
        /**
         * GUIDs are stored as a string list because that is what the Bundle holds; onCreate parses
         * them back into Guid values.
         */
        fun createPodcastListFragment(title: String, guids: List<Guid>): PodcastListFragment {
            val arguments = Bundle().apply {
                putString("podcasttitle", title)
                putStringArrayList("bookguids", ArrayList(guids.map { it.toString() }))
            }
            val fragment = PodcastListFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
