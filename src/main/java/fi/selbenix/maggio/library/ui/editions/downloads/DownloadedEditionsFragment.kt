/*
 * Lists the editions stored on the device in a grid, newest first, and lets the user open them or
 * delete a selection. Setup waits for the EditionsStandalone callback. It then wires a tap flow
 * and a delete toolbar, and reloads on edition updates, on download progress, on resume and at
 * first setup. Every reload rereads the downloaded editions and swaps them into the adapter, whose
 * setter skips redraws when the list is unchanged. binding and adapter exist only between
 * onCreateView and onDestroyView, so callbacks check them before use.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentDownloadedEditionsBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.DeleteItemsToolbar
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.editions.product.DownloadedEditionsFragmentMarginDecoration
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import fi.selbenix.maggio.library.util.UIUtils
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/** View types of the downloads grid; the ordinals are the RecyclerView view types. */
enum class DownloadedEditionsFragmentViewType {
    HEADER,
    EDITION,
}

/**
 * The editions on the device, newest first. A tap opens one; in delete mode taps select, and the
 * delete button removes the selected editions from the device.
 */
class DownloadedEditionsFragment : Fragment(), ScrollableFragment {
    /**
     * Null outside the view's lifetime; asynchronous callbacks compare it or null-check it before
     * touching views.
     */
    private var binding: FragmentDownloadedEditionsBinding? = null
    private var adapter: Adapter? = null
    /**
     * deleteMode and selected are changed only by the toolbar listener and the tap collector.
     */
    private var deleteMode = false
    private val selected = mutableSetOf<Edition>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentDownloadedEditionsBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        binding.empty.text = Provider.static.localeContext.getString(R.string.ui_no_downloaded_editions)
        Provider.editionsStandalone.get { editionsStandalone ->
            if (editionsStandalone == null || this.binding !== binding) return@get
            setUp(binding, editionsStandalone)
        }
    }

    private fun setUp(binding: FragmentDownloadedEditionsBinding, editionsStandalone: EditionsStandalone) {
        val scope = viewLifecycleOwner.lifecycleScope
        // The flow has no buffer, so a cell's emit suspends until the collector below has handled
        // the tap.
        val tapped = MutableSharedFlow<Edition>()
        val adapter = Adapter(editionsStandalone, tapped).also { this.adapter = it }
        val layoutManager = EditionsGridLayoutManager(requireContext())
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Every cell spans one column; no header item is added.
            override fun getSpanSize(position: Int): Int = 1
        }
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(DownloadedEditionsFragmentMarginDecoration(layoutManager))
        tapped.onEach { edition ->
            if (deleteMode) {
                // Toggles the selection: remove returns false for an unselected edition, which is
                // then added.
                if (!selected.remove(edition)) selected.add(edition)
            } else {
                // Outside delete mode, the edition goes to the tap handler.
                editionsStandalone.editionTapHandler.handleTap(edition)
            }
        }.launchIn(scope)
        val toolbar = binding.mDeleteItemsToolbar
        DeleteItemsToolbar(
            toolbar.mDeleteItemsToolbar,
            toolbar.mToolbarDeleteItemsEditInactive,
            toolbar.mToolbarDeleteItemsEditActive,
            Provider.static.localeContext.getString(R.string.ui_delete),
            object : DeleteItemsToolbar.Listener {
                // An empty grid reports no items to the toolbar.
                override fun viewContainsItems(): Boolean = adapter.itemCount > 0
                override fun onItemDeletionModeActivated() {
                    deleteMode = true
                    selected.clear()
                }
                override fun onDeleteButton() {
                    // The selection is copied and cleared before the coroutine runs, so taps made
                    // during deletion start a fresh selection.
                    val editions = selected.toList()
                    selected.clear()
                    scope.launch {
                        // Deletes the editions one after another, then reloads once at the end.
                        editions.forEach { editionsStandalone.editionsDeleter.deleteEdition(it) }
                        reload(editionsStandalone)
                    }
                }
                override fun onSelectButton() {}
                override fun onDone() {
                    deleteMode = false
                    selected.clear()
                }
            },
        ).setSelectAllEnabled(false)
        // Any update of the editions or of active downloads rereads the list; the adapter setter
        // drops results that are unchanged.
        editionsStandalone.updateFlow.onEach { reload(editionsStandalone) }.launchIn(scope)
        editionsStandalone.downloadCoordinator.activeDownloadsFlow.onEach { reload(editionsStandalone) }.launchIn(scope)
        reload(editionsStandalone)
    }

    private fun reload(editionsStandalone: EditionsStandalone) {
        val binding = binding ?: return
        // Sorted by date, descending, so the newest edition comes first.
        val editions = editionsStandalone.editions.downloadedEditionsProvider.downloadedEditions()
            .map { it.edition }
            .sortedByDescending { it.date }
        // adapter is null before setUp, for example on an early onResume, yet the empty text still
        // shows correctly.
        adapter?.editions = editions
        binding.empty.isVisible = editions.isEmpty()
        binding.recyclerView.isVisible = editions.isNotEmpty()
    }

    override fun onResume() {
        super.onResume()
        // get() without a callback yields the current instance or null, and null skips the reload.
        Provider.editionsStandalone.get()?.let { reload(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With the references cleared, reloads arriving after the view is gone return early.
        adapter = null
        binding = null
    }

    override fun resetScroll() = UIUtils.scrollRecyclerViewToTop(binding?.recyclerView)

    private inner class Adapter(
        private val editionsStandalone: EditionsStandalone,
        private val tapped: MutableSharedFlow<Edition>,
    ) : RecyclerView.Adapter<EditionViewHolder>() {
        var editions: List<Edition> = emptyList()
            set(value) {
                // The equality check avoids full redraws on the frequent reloads driven by
                // download progress.
                if (field != value) {
                    field = value
                    notifyDataSetChanged()
                }
            }

        override fun getItemCount(): Int = editions.size

        // Every row is an edition cell; the header type is not used here.
        override fun getItemViewType(position: Int): Int = DownloadedEditionsFragmentViewType.EDITION.ordinal

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditionViewHolder =
            EditionViewHolder(
                MRecyclerGridItemIssueBinding.inflate(LayoutInflater.from(parent.context), parent, false),
                editionsStandalone.editions.editionCoverProvider,
                tapped,
                viewLifecycleOwner.lifecycleScope,
            )

        override fun onBindViewHolder(holder: EditionViewHolder, position: Int) {
            val edition = editions[position]
            // Passes the edition's active download entry, or null when none is active.
            holder.bind(edition, editionsStandalone.downloadCoordinator.activeDownloads[edition.id])
        }

        override fun onViewRecycled(holder: EditionViewHolder) {
            holder.recycle()
        }
    }
}
