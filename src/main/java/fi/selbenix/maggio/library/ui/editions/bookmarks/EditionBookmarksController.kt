/*
 * Wires the bookmarks screen together. It builds the adapter, a content provider and a deletion
 * coordinator, routes their flows into handler functions inside the given scope, and sets up the
 * grid and the delete toolbar. All of this runs once from init and ends with an initial load
 * request, so the binding must be ready when the controller is constructed. Afterwards the
 * fragment drives it through load, onConfigurationChanged and the update methods, which only touch
 * the views and toolbar created here.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.Context

import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.ui.DeleteItemsToolbar
import fi.selbenix.maggio.library.ui.editions.product.EditionBookmarksFragmentMarginDecoration
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import fi.selbenix.maggio.library.util.LocaleContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class EditionBookmarksController(
    private val context: Context,
    private val binding: FragmentEditionBookmarksBinding,
    private val bookmarksGateway: BookmarksGateway,
    private val bookmarksProvider: BookmarksProvider,
    private val localeContext: LocaleContext,
    private val editionOpener: EditionsInteractiveOpener,
    private val scope: CoroutineScope
) {

    private var deleteToolbar: DeleteItemsToolbar? = null

    private var contentProvider: EditionBookmarksFragmentContentProvider? = null
    private var adapter: EditionBookmarksAdapter? = null

    init {
        setup()
    }

    /**
     * Locals shadow the adapter and contentProvider fields, so the listeners and lambdas below
     * capture non-null instances; the fields are kept for load and onConfigurationChanged.
     */
    @Suppress("NAME_SHADOWING")
    private fun setup() {
        binding.empty.text = localeContext.getString(R.string.ui_no_bookmarks_message)

        val recyclerView = binding.recyclerView

        val deletionCoordinator = DeletionCoordinator(bookmarksGateway, scope)
        val adapter = EditionBookmarksAdapter(context, localeContext, scope).also { this.adapter = it }
        val provider = EditionBookmarksFragmentContentProvider(bookmarksProvider, scope).also { this.contentProvider = it }

        // Each flow is collected in its own coroutine for the lifetime of scope, and each handler
        // also receives the adapter, coordinator or provider it acts on.
        provider.bookmarksFlow
            .onEach { handleBookmarks(deletionCoordinator, adapter, it) }
            .launchIn(scope)

        deletionCoordinator.selectedBookmarksFlow
            .onEach { handleSelection(adapter, deletionCoordinator, it) }
            .launchIn(scope)

        deletionCoordinator.deletedBookmarksSharedFlow
            .onEach { handleDeletions(provider, it) }
            .launchIn(scope)

        val layoutManager = EditionsGridLayoutManager(context)
        // Bookmark cells take one span each and the header takes the full row. With a span count
        // of 3, position 0 fills one row and positions 1 to 3 share the next.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.getItemViewType(position) == EditionBookmarksFragmentViewType.BOOKMARK.ordinal) {
                    1
                } else {
                    layoutManager.spanCount
                }
            }
        }
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(EditionBookmarksFragmentMarginDecoration(layoutManager))

        // Taps are handed to handleTaps together with the coordinator and the edition opener.
        adapter.bookmarkTappedFlow
            .onEach { handleTaps(deletionCoordinator, editionOpener, it) }
            .launchIn(scope)

        val mDeleteItemsToolbar = binding.mDeleteItemsToolbar
        val deleteToolbar = DeleteItemsToolbar(
            mDeleteItemsToolbar.mDeleteItemsToolbar,
            mDeleteItemsToolbar.mToolbarDeleteItemsEditInactive,
            mDeleteItemsToolbar.mToolbarDeleteItemsEditActive,
            localeContext.getString(R.string.ui_delete_bookmarks),
            object : DeleteItemsToolbar.Listener {
                override fun viewContainsItems(): Boolean = adapter.bookmarks.isNotEmpty()
                override fun onItemDeletionModeActivated() = deletionCoordinator.enableEditMode()
                override fun onDeleteButton() = deleteSelectedBookmarks(deletionCoordinator, adapter)
                override fun onSelectButton() {}
                override fun onDone() = deletionCoordinator.disableEditMode()
            },
        )

        this.deleteToolbar = deleteToolbar
        deleteToolbar.setSelectAllEnabled(false)

        // Loading is requested only after every collector has been launched and the views have
        // been configured.
        provider.load()
    }

    /**
     * Keeps the first visible position, or 0 when the layout manager is not a grid. The adapter is
     * then set again and the list scrolled back to that position.
     */
    fun onConfigurationChanged() {
        val layoutManager = binding.recyclerView.layoutManager
        val linearLayoutManager = (layoutManager as? GridLayoutManager)
        val lastItemVisible = linearLayoutManager?.findFirstVisibleItemPosition() ?: 0

        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager?.scrollToPosition(lastItemVisible)
    }

    fun load() {
        contentProvider?.load()
    }

    internal fun updateDeletionUI(deleting: Boolean) {
        deleteToolbar?.update(deleting)
    }

    /**
     * The empty message and the list are shown exclusively: an empty list shows only the message,
     * and any other list shows only the grid.
     */
    internal fun updateView(bookmarks: List<Bookmark>) {
        binding.empty.isVisible = bookmarks.isEmpty()
        binding.recyclerView.isVisible = bookmarks.isNotEmpty()
    }
}
