/*
 * Shows a list of filters with item counts for each one. When a filter is picked, the fragment
 * stores the choice under a UUID in FilterListViewSelectorController.selections and pops itself
 * off the back stack. create packs the filters, UUID and current selection into the arguments
 * bundle, and onCreate unpacks them. Counts come from onBookLibraryUpdated, which waits for both
 * the filter controller and the playlist store, applies the filters to the library and feeds the
 * result to the adapter. The list view objects and the color subscription exist only between
 * onCreateView and onDestroyView.
 */
package fi.selbenix.booklibraryui.controllers

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentFilterBinding
import fi.selbenix.booklibraryui.fragments.ActionBarUpdatingFragment
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.RAssert
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.CompatUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID

class FilterSelectorFragment : ActionBarUpdatingFragment() {

    override val actionBarId: Int?
        get() = null

    override val actionBarTitle: String?
        get() = context?.resources?.getString(R.string.booklibraryui_title_library)
    /*
     * State
     */

    private var filters: List<Filter>? = null
    /**
     * Key under which the chosen filter is handed back in
     * FilterListViewSelectorController.selections; when it is null, a pick only pops the fragment.
     */
    private var selectionUuid: UUID? = null
    private var currentSelection: Filter? = null

    private val filterController: ProviderSingleWrapper<LibraryFilterController> = Provider.libraryFilterController

    private val playlistStore: ProviderSingleWrapper<Optional<PlaylistStore>> = Provider.playlistStore

    /*
     * Listener callback
     */

    private fun didSelectFilter(filter: Filter) {
        selectionUuid?.let {
            FilterListViewSelectorController.selections[it] = filter
        }

        // A failure from the fragment manager is only logged as a warning; the selection has
        // already been recorded above.
        try {
            val fragmentManager = CompatUtils.getCompatFragmentManager(this)
            fragmentManager?.popBackStack()
        } catch (e: Throwable) {
            Log.warn(e)
        }
    }

    /*
     * Updating data
     */

    private val disposeBag = CompositeDisposable()

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // Without filters from the arguments there is nothing to count, so library updates are
        // ignored.
        val filters = filters ?: return
        val filterController = filterController.single
        val playlistStore = playlistStore.single
        // apply itself returns a Single, so zip yields a Single of a Single and flatMap flattens
        // it; the playlist store reaches apply as t2.value.
        val filterListSingle = Single.zip(filterController, playlistStore) { t1, t2 ->
            t1.apply(filters, bookLibrary, t2.value)
        }.flatMap { it }
        filterListSingle.subscribeBy { updateListFilters(it) }
    }

    private fun updateListFilters(filteredItems: List<Pair<Filter, List<*>>>) {
        // Only list sizes reach the adapter: for example, (AUDIOBOOKS, a list of 12 books) becomes
        // AUDIOBOOKS to 12. A null selection is passed as ALL.
        listViewAdapter?.setFilters(filteredItems.map { (filter, items) -> filter to items.size }, currentSelection ?: Filter.ALL)
    }

    /*
     * List View
     */

    private var listViewManager: RecyclerView.LayoutManager? = null
    private var listViewAdapter: FilterSelectorListAdapter? = null
    private var listView: RecyclerView? = null

    /*
     * Lifecycle
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        RAssert.assertWithoutBlock(arguments != null)

        val filters = arguments?.getIntArray(KEY_FILTERS)
        if (filters != null) {
            // Ordinals are turned back into filters by their position in Filter.values(), so they
            // decode correctly only while the enum order matches the order used in create.
            this.filters = filters.map { Filter.values()[it] }
        } else {
            this.filters = null
        }

        selectionUuid = arguments?.let {
            // From API 33 on, the typed getSerializable is used; older versions use the deprecated
            // form with an as? cast, so a value that is not a UUID becomes null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable(KEY_SELECTION_UUID, UUID::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getSerializable(KEY_SELECTION_UUID) as? UUID
            }
        }

        // A missing key reads as 0 from getInt, which selects the first Filter constant.
        currentSelection = Filter.values()[arguments?.getInt(KEY_CURRENT_SELECTION) ?: 0]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BooklibraryuiFragmentFilterBinding.inflate(inflater, container, false)

        listViewManager = LinearLayoutManager(context)

        listViewAdapter = FilterSelectorListAdapter(inflater, { didSelectFilter(it) })

        listView = binding.booklibraryuiFilterList.apply {

            setHasFixedSize(true)
            layoutManager = listViewManager
            adapter = listViewAdapter
        }

        // The library may not be available yet
        Provider.bookLibrary.get()?.let {
            onBookLibraryUpdated(it)
        }

        // Color updates
        ColorProvider.colorsUpdated.subscribeBy {
            // Every row is rebound on a color change; this subscription is cleared with disposeBag
            // in onDestroyView.
            listViewAdapter?.notifyDataSetChanged()
        }.disposeIn(disposeBag)

        return binding.root
    }

    override fun onDestroyView() {
        listView = null
        listViewAdapter = null
        listViewManager = null
        // clear, unlike dispose, leaves the CompositeDisposable usable, so a later onCreateView
        // can add a new color subscription.
        disposeBag.clear()

        super.onDestroyView()
    }

    companion object {
        private const val KEY_FILTERS = "filters"
        private const val KEY_SELECTION_UUID = "selectionuuid"
        private const val KEY_CURRENT_SELECTION = "currentselection"

        fun create(filters: List<Filter>, selectionUuid: UUID, currentSelection: Filter): FilterSelectorFragment {
            return FilterSelectorFragment().apply {
                arguments = Bundle().apply {
                    // Filters are stored as an IntArray of ordinals and the selection as a single
                    // ordinal, matching the decoding in onCreate.
                    putIntArray(KEY_FILTERS, filters.map { it.ordinal }.toIntArray())
                    putSerializable(KEY_SELECTION_UUID, selectionUuid)
                    putInt(KEY_CURRENT_SELECTION, currentSelection.ordinal)
                }
            }
        }
    }
}
