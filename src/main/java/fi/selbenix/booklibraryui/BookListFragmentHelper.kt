/*
 * Drives a book grid in a RecyclerView, a filter selector and a multi-select delete mode for one
 * list screen. The caller first calls setupView to build the layout manager, adapter and selector
 * controller. It then feeds data as filter-to-books pairs through onBookListShouldUpdate and
 * finally calls onDestroy to drop views and the color subscription. Filter picks come back through
 * onSelectionDidChange and swap the adapter's books. Presses arrive through the adapter's
 * delete-delegate callbacks and toggle guids in one shared selection set, whose size is reported
 * to the outer DeleteDelegate.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.controllers.FilterListViewSelectorController
import fi.selbenix.booklibraryui.controllers.FilterRadioGroupSelectorController
import fi.selbenix.booklibraryui.controllers.FilterSelector
import fi.selbenix.booklibraryui.fragments.details.openDetailFragment
import fi.selbenix.booklibraryui.library.Item
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.disposables.CompositeDisposable

import java.util.UUID

/**
 * A null deleteDelegate turns deletion off, because setupView then gives the adapter no delete
 * delegate.
 */
class BookListFragmentHelper(private val context: Context,
                             private val deleteDelegate: DeleteDelegate? = null,
                             private val selectionDidChangeListener: Function0<Unit>? = null)
    : FilterSelector.SelectionListener, BookListAdapter.DeleteDelegate {

    // List view handling.
    private var listViewManager: RecyclerView.LayoutManager? = null
    private var listViewAdapter: BookListAdapter? = null
    /**
     * Stays null until the first onBookListShouldUpdate; until then list lookups return null and
     * the selector is never hidden.
     */
    private var bookLists: List<Pair<Filter, List<Metadata>>>? = null
    /**
     * Kept so that every list refresh can show or hide the segmented control.
     */
    private var segmentedControl: View? = null

    companion object {
        /**
         * Order matters: isUsingDefaultFilters compares against this list by equality, and index 0
         * is read as the unfiltered list.
         */
        val bookListFilters = listOf(Filter.ALL, Filter.AUDIOBOOKS)

        /**
         * A null input gives both filters an empty list. Example: three books, one with
         * hasAudiobook, give ALL to 3 books and AUDIOBOOKS to 1.
         */
        fun bookListFilteredBooks(books: List<Metadata>?): List<Pair<Filter, List<Metadata>>> {
            val unwrappedBooks = books ?: emptyList()
            return listOf(
                bookListFilters[0] to unwrappedBooks,
                bookListFilters[1] to unwrappedBooks.filter { it.hasAudiobook }
            )
        }
    }

    /**
     * Null when exactly one filter is configured, so getCurrentFilter then returns null.
     */
    private var bookTypeSelectorController: FilterSelector? = null

    // Deletion handling.
    private val itemsToDelete = LinkedHashSet<Guid>()
    /**
     * Holds the color-update subscription made in setupView.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * The setter acts only on a real change. Leaving clears the selection and redraws the list;
     * entering only notifies the delegate, and the redraw comes from the first toggle in
     * onDidSelectItem.
     */
    var inDeleteMode: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                if (value) {
                    deleteDelegate?.onDidEnterDeleteMode()
                } else {
                    itemsToDelete.clear()
                    deleteDelegate?.onDidExitDeleteMode()
                    listViewAdapter?.notifyDataSetChanged()
                }
            }
        }

    val selectedItemCount: Int
        get() = itemsToDelete.size

    /**
     * Trace under default filters: [audio-only, audio-only] runs the loop out and hides;
     * [text-only, text-only] breaks on the first book and hides; [audio-only, text-only] reaches
     * the text-only book with textOnlyAvailable false and shows. The early false returns leave
     * visibility untouched.
     */
    private fun hideFilterSelectorIfNeeded(): Boolean {
        val bookLists = bookLists ?: return false
        if (isUsingDefaultFilters().not()) {
            return false
        }
        val availableBooks = bookLists[0].second
        if (availableBooks.isEmpty()) {
            return false
        }
        // The selector is only useful when the books are not all of a single type.
        val textOnlyAvailable = availableBooks.all { it.hasText && it.hasAudio.not() }
        for (book in availableBooks) {
            if (book.hasAudio && book.hasText.not()) {
                continue
            }
            if (textOnlyAvailable) {
                break
            }
            segmentedControl?.isVisible = true
            return false
        }
        // Hide the filter segments.
        segmentedControl?.isVisible = false
        return true
    }

    /**
     * True only for exactly ALL then AUDIOBOOKS shown through the radio group, so the list-view
     * selector is never hidden.
     */
    private fun isUsingDefaultFilters(): Boolean {
        return bookLists?.map { it.first } == bookListFilters &&
                bookTypeSelectorController is FilterRadioGroupSelectorController
    }

    private fun notifyDidUpdateSelection() {
        deleteDelegate?.onDidUpdateSelection(itemsToDelete.count())
        listViewAdapter?.notifyDataSetChanged()
    }

    /**
     * While the selector is hidden the shown list is always ALL, whatever the controller reports;
     * the call also updates selector visibility.
     */
    private fun updateBookListViewForFilter(filter: Filter, resetScroll: Boolean) {
        listViewAdapter?.setBooks(listForFilter(if (hideFilterSelectorIfNeeded()) Filter.ALL else filter))
        if (resetScroll) {
            listViewManager?.scrollToPosition(0)
        }
    }

    fun didPressDeleteButton() {
        if (!inDeleteMode) {
            Log.warn { "Delete button pressed despite not being in edit mode." }
            return
        }
        Log.debug { "" }
        // toList hands over a snapshot in selection order, so later toggles do not alter it.
        deleteDelegate?.onDeleteItems(itemsToDelete.toList())
    }

    fun didPressSelectAllButton() {
        if (!inDeleteMode) {
            Log.warn { "Select all button pressed despite not being in edit mode." }
            return
        }
        Log.debug { "" }
        // Does nothing when there is no selector controller.
        val currentFilter = getCurrentFilter() ?: return
        // Uses the same filter choice as updateBookListViewForFilter, so only books on screen get
        // selected; already selected guids stay, as the set ignores duplicates.
        val currentList: List<Item> = listForFilter(if (hideFilterSelectorIfNeeded()) Filter.ALL else currentFilter) ?: return
        for (item in currentList) {
            this.itemsToDelete.add(item.guid)
        }
        notifyDidUpdateSelection()
    }

    fun getCurrentFilter(): Filter? {
        return this.bookTypeSelectorController?.currentSelection
    }

    override fun isInDeleteMode(): Boolean {
        return inDeleteMode
    }

    override fun isItemSelected(guid: Guid): Boolean {
        // Outside delete mode every item reads as unselected.
        return inDeleteMode && itemsToDelete.contains(guid)
    }

    fun listForFilter(filter: Filter): List<Metadata>? {
        // Null when no lists have arrived or the filter has no pair.
        return bookLists?.firstOrNull { it.first == filter }?.second
    }

    fun onBookListShouldUpdate(bookLists: List<Pair<Filter, List<Metadata>>>) {
        // Expects at least the two default pairs.
        RAssert.assertWithoutBlock(bookLists.size >= 2)

        this.bookLists = bookLists
        // A data refresh keeps the scroll position and falls back to ALL when there is no
        // selector.
        updateBookListViewForFilter(getCurrentFilter() ?: Filter.ALL, false)
    }

    fun onDestroy() {
        listViewAdapter?.onDestroy()
        // Runs while the adapter is still referenced, so the exit path clears the selection, tells
        // the delegate and redraws before the references are dropped.
        inDeleteMode = false

        listViewManager = null
        listViewAdapter = null
        segmentedControl = null
        (bookTypeSelectorController as? FilterRadioGroupSelectorController)?.onDestroyView()
        bookTypeSelectorController = null

        // clear, unlike dispose, leaves the bag usable for a later setupView.
        disposeBag.clear()
    }

    // BookListAdapter.DeleteDelegate implementation
    override fun onDidLongPressItem(guid: Guid) {
        Log.debug { guid.toString() }
        // Enter delete mode when currently not in delete mode.
        if (!inDeleteMode) {
            inDeleteMode = true
        }
        // A long press also toggles, so long-pressing a selected item in delete mode deselects it.
        onDidSelectItem(guid)
    }

    // BookListAdapter.DeleteDelegate implementation
    override fun onDidSelectItem(guid: Guid) {
        Log.debug { guid.toString() }
        // Toggle selected state of this item.
        if (itemsToDelete.contains(guid)) {
            itemsToDelete.remove(guid)
        } else {
            itemsToDelete.add(guid)
        }
        notifyDidUpdateSelection()
    }

    override fun onSelectionDidChange(filter: Filter) {
        Log.debug { filter.toString() }
        // A user pick scrolls back to the top before the outer listener runs.
        updateBookListViewForFilter(filter, true)
        selectionDidChangeListener?.invoke()
    }

    fun setFilter(filter: Filter? = null) {
        bookTypeSelectorController?.verifyCurrentFilterSelection()
        val currentFilter = getCurrentFilter() ?: return
        // Scroll resets only when a filter is passed and differs from the current selection.
        updateBookListViewForFilter(currentFilter, filter != null && filter != currentFilter)
    }

    fun setupView(bookListView: RecyclerView,
                  segmentedControl: RadioGroup,
                  filters: List<Filter>,
                  listControllerView: View? = null,
                  instanceKey: UUID? = null,
                  filter: Filter? = null) {
        // The calculated item width sets both the grid's column width and the adapter's item
        // sizing.
        val widthCalculator = BookListItemWidthCalculator(bookListView, BookListAdapter.ListType.VERTICAL)
        listViewManager = DynamicColumnsGridLayoutManager(context).apply {
            maxColumnWidth = widthCalculator.itemWidthWithPadding
        }
        this.segmentedControl = segmentedControl
        // Presses are routed here only when an outer deleteDelegate exists.
        listViewAdapter = BookListAdapter(
                layoutInflater = LayoutInflater.from(context),
                itemWidthCalculator = widthCalculator,
                deleteDelegate = if (deleteDelegate != null) this else null,
                selectionListener = { openDetailFragment(it) }
        )
        // Shows the first list at once if data arrived before setupView; otherwise null.
        listViewAdapter?.setBooks(bookLists?.get(0)?.second)
        bookListView.layoutManager = listViewManager
        bookListView.adapter = listViewAdapter
        // A null animator turns off RecyclerView change animations for the full redraws used here.
        val itemAnimator: RecyclerView.ItemAnimator? = null
        bookListView.itemAnimator = itemAnimator

        // More than three filters use a separate list screen and need listControllerView and
        // instanceKey, else check throws IllegalStateException. Exactly one filter shows no
        // selector and leaves the controller null. Any other count uses the radio group. The start
        // selection is the passed filter or the previous controller's selection.
        bookTypeSelectorController = if (filters.size > 3) {
            check(listControllerView != null)
            check(instanceKey != null)
            segmentedControl.isGone = true
            listControllerView.isVisible = true
            // The selector screen hands the pick back to this helper (onSelectionDidChange).
            FilterListViewSelectorController(this, filters, filter ?: getCurrentFilter()).apply {
                listControllerView.setOnClickListener { openSelector() }
            }
        } else if (filters.size == 1) {
            segmentedControl.isGone = true
            listControllerView?.isGone = true
            null
        } else {
            segmentedControl.isVisible = true
            listControllerView?.isGone = true
            FilterRadioGroupSelectorController(segmentedControl, this, filters, filter ?: getCurrentFilter())
        }

        // Color changes trigger a full redraw until onDestroy clears the bag.
        ColorProvider.colorsUpdated
                .subscribeBy {
                    // Redraw the items with the updated colors.
                    listViewAdapter?.notifyDataSetChanged()
                }
                .disposeIn(disposeBag)
    }

    /**
     * Callbacks that let the screen act on deletion.
     */
    interface DeleteDelegate {
        /**
         * Gets the chosen guids; the helper neither removes the books nor leaves delete mode
         * itself.
         */
        fun onDeleteItems(items: List<Guid>)

        fun onDidEnterDeleteMode()

        fun onDidExitDeleteMode()

        /**
         * Called with the new count after every toggle or select-all.
         */
        fun onDidUpdateSelection(selectionCount: Int)
    }
}
