/*
 * Shows one cover per springboard tab, using the newest edition found for that tab's product tags.
 * After the shared editions object arrives, the fragment sets up a grid, an adapter and a tap
 * stream. Each tapped edition is matched back to its tab, and the library view controller switches
 * to that tab. The covers load once at start and again on every update from the editions object. A
 * mutex makes sure loads never overlap, so the last load to finish sets the list.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.Edition
import fi.selbenix.editions.nextAsync
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionsSpringboardBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.SpringboardTab
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import fi.selbenix.maggio.library.ui.editions.product.SpringboardMarginDecoration
import fi.selbenix.maggio.library.util.UIUtils
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** View types of the springboard; the ordinals are the RecyclerView view types. */
enum class EditionsSpringboardFragmentViewType {
    /**
     * The only view type that ProductAdapter below reports.
     */
    PRODUCT,
    EDITION,
    EDITORIAL_HEADER,
}

/**
 * One cover per product (its newest edition); a tap on a cover switches to that product's tab.
 */
class EditionsSpringboardFragment : Fragment(), ScrollableFragment {
    private var binding: FragmentEditionsSpringboardBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentEditionsSpringboardBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        // Read synchronously from the arguments, before the asynchronous callback runs.
        val tabs = readTabs()
        Provider.editionsStandalone.get { editionsStandalone ->
            if (editionsStandalone == null || this.binding !== binding) return@get
            val scope = viewLifecycleOwner.lifecycleScope
            RefreshableEditionsContainerController(binding.editionsRefreshContainer, scope)
            // Shared by every view holder, which emits the tapped edition into it, and by the
            // collector below.
            val tapped = MutableSharedFlow<Edition>()
            val adapter = ProductAdapter(editionsStandalone, tapped)
            val layoutManager = EditionsGridLayoutManager(requireContext())
            // Every cover takes one column; for example, with three columns the covers fill rows
            // of three.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = 1
            }
            binding.recyclerView.layoutManager = layoutManager
            // View types are not isolated, so the ordinals that ProductAdapter returns reach the
            // RecyclerView unchanged.
            binding.recyclerView.adapter = ConcatAdapter(ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build(), adapter)
            binding.recyclerView.addItemDecoration(SpringboardMarginDecoration(layoutManager))
            tapped.onEach { edition ->
                val tab = adapter.products.firstOrNull { it.second.id == edition.id }?.first ?: return@onEach
                // Does nothing when no library view controller is set.
                Provider.libraryViewController.value?.showTab(tab.identifier)
            }.launchIn(scope)
            // Makes a load started by an update wait for any load already running.
            val loadMutex = Mutex()
            suspend fun load() = loadMutex.withLock {
                // With no edition provider yet, the adapter keeps its current list.
                val provider = editionsStandalone.editionProviderOrNull() ?: return@withLock
                adapter.products = tabs.mapNotNull { tab ->
                    try {
                        // Requests the tab's tags and keeps the first edition of the first page; a
                        // tab with no editions is dropped, so adapter positions can differ from
                        // tab positions.
                        provider.editions(tab.productTags.toList(), null, null, 1).nextAsync().editions.firstOrNull()
                            ?.let { tab to it }
                    } catch (e: Exception) {
                        Log.warn("No edition for ${tab.identifier}: $e")
                        null
                    }
                }
            }
            // Reloads every cover on each update from the editions object.
            editionsStandalone.updateFlow.onEach { load() }.launchIn(scope)
            // The first load, which doesn't wait for an update.
            scope.launch { load() }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun readTabs(): List<SpringboardTab> {
        val arguments = arguments ?: return emptyList()
        val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Fetched as a raw ArrayList; filterIsInstance below keeps only SpringboardTab
            // elements, so foreign entries are dropped without a cast failure.
            arguments.getSerializable(ARG_TABS, ArrayList::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getSerializable(ARG_TABS) as? ArrayList<*>
        }
        // A missing list gives no tabs.
        return list?.filterIsInstance<SpringboardTab>().orEmpty()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun resetScroll() = UIUtils.scrollRecyclerViewToTop(binding?.recyclerView)

    private inner class ProductAdapter(
        private val editionsStandalone: EditionsStandalone,
        private val tapped: MutableSharedFlow<Edition>,
    ) : RecyclerView.Adapter<EditionViewHolder>() {
        // The setter compares by equals, so a reload that yields the same tabs and editions does
        // not rebind every cover.
        var products: List<Pair<SpringboardTab, Edition>> = emptyList()
            set(value) {
                if (field != value) {
                    field = value
                    notifyDataSetChanged()
                }
            }

        override fun getItemCount(): Int = products.size

        override fun getItemViewType(position: Int): Int = EditionsSpringboardFragmentViewType.PRODUCT.ordinal

        // Each holder gets the shared tap flow and the view lifecycle scope for loading its cover.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditionViewHolder =
            EditionViewHolder(
                MRecyclerGridItemIssueBinding.inflate(LayoutInflater.from(parent.context), parent, false),
                editionsStandalone.editions.editionCoverProvider,
                tapped,
                viewLifecycleOwner.lifecycleScope,
            )

        override fun onBindViewHolder(holder: EditionViewHolder, position: Int) {
            holder.bind(products[position].second, null)
        }

        override fun onViewRecycled(holder: EditionViewHolder) {
            // Lets the holder release its cover work before the view is reused.
            holder.recycle()
        }
    }

    companion object {
        private const val ARG_CONFIG = "config"
        private const val ARG_TABS = "tabs"
        private const val ARG_POSITION = "position"

        @JvmStatic
        fun newInstance(config: SpringboardConfig, tabs: List<SpringboardTab>, position: Int): EditionsSpringboardFragment =
            EditionsSpringboardFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_CONFIG, config)
                    // Copied into an ArrayList, which readTabs reads back as a Serializable
                    // ArrayList.
                    putSerializable(ARG_TABS, ArrayList(tabs))
                    putInt(ARG_POSITION, position)
                }
            }
    }
}
