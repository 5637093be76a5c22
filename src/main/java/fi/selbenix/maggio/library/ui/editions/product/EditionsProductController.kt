/*
 * Drives a product's editions screen: a RecyclerView whose ConcatAdapter holds one latest-edition
 * adapter followed by one collapsible adapter per section. Construction builds the view first and
 * then starts collecting the content provider's flow, so an adapter already exists when the first
 * update arrives. Each update either patches the current adapters in place or rebuilds them all. A
 * rebuild also restarts the jobs that forward edition taps to the tap handler and section
 * expansions back to the content provider. scrollToId maps an edition id to a list position,
 * loading the edition's section first when the current model lacks it.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.util.LocaleContext
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

/**
 * Flow collection, tap handling and scrolling all launch in lifecycleScope, so they stop when that
 * lifecycle ends.
 */
internal class EditionsProductController(
    private val context: Context,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val productTags: List<String>,
    private val localeContext: LocaleContext,
    val binding: MFragmentEditionsProductBinding,
    private val uiConfiguration: UiConfiguration,
    private val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
) {
    /**
     * Created in setupDataSource; section expansions and scrollToId send their load requests
     * through it.
     */
    var contentProvider: EditionsProductFragmentContentProvider? = null

    /**
     * The model from the latest content update; scrollToId reads it to find edition positions.
     */
    var model: EditionsProductModel? = null

    /**
     * The ConcatAdapter currently on the RecyclerView, replaced whole on every rebuild; the span
     * lookup and the scroll math read it.
     */
    var adapter: ConcatAdapter? = null

    private val downloadReadButtonTitleProvider = DownloadReadButtonTitleProvider(
        localeContext,
        editionsStandalone.editions.downloadedEditionsProvider,
    )

    private var refreshController: RefreshableEditionsContainerController? = null

    /**
     * Collects taps from the current adapters; cancelled before each rebuild so taps from
     * discarded adapters are no longer handled.
     */
    private var editionTapJob: Job? = null

    /**
     * Same lifecycle as editionTapJob, but for section expansion events.
     */
    private var sectionExpandedJob: Job? = null

    init {
        // Set once up front; createAdapters only toggles this view's visibility.
        binding.mEmpty.text = localeContext.getString(R.string.ui_issues_empty_text)

        // The view must come before the data source, because updateContent reads the adapter that
        // setupRecyclerView installs.
        setupView()
        setupDataSource()
    }

    private fun setupDataSource() {
            // The flow is collected until lifecycleScope is cancelled, and each emission goes
            // through updateContent.
            contentProvider = EditionsProductFragmentContentProvider(
                productTags = productTags,
                editionsStandalone = editionsStandalone,
                lifecycleScope = lifecycleScope,
                localeContext,
            ).also { dataSource ->
                dataSource.contentFlow
                    .onEach { updateContent(it, editionsStandalone) }
                    .launchIn(lifecycleScope)
            }
    }

    private fun setupView() {
        setupRecyclerView()

        refreshController = RefreshableEditionsContainerController(
            binding.mIssuesRefreshContainer,
            lifecycleScope,
        )
    }

    private fun setupRecyclerView() {
        // An empty placeholder adapter so the RecyclerView has one until createAdapters installs
        // the real list.
        ConcatAdapter(
            ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build(),
        ).also {
            binding.mRecyclerView.adapter = it
            adapter = it
        }

        EditionsGridLayoutManager(context).also { layoutManager ->
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // With no adapter or no inner adapters yet, every position gets a single
                        // span.
                        val concatAdapter = adapter ?: return 1

                        if (concatAdapter.adapters.isEmpty()) return 1
                        // Because view types are not isolated, this returns the inner adapter's
                        // own type, which can be compared with the enum ordinals directly.
                        val viewType = concatAdapter.getItemViewType(position)
                        // Latest edition and section headers take the full row, and each edition
                        // takes one column. Any other type throws.
                        return if (viewType == EditionsProductFragmentViewType.LATEST_EDITION.ordinal) {
                            layoutManager.spanCount
                        } else if (viewType == EditionsProductFragmentViewType.HEADER.ordinal) {
                            layoutManager.spanCount
                        } else if (viewType == EditionsProductFragmentViewType.EDITION.ordinal) {
                            1
                        } else {
                            error("Unknown view type")
                        }
                    }
                }

            layoutManager.orientation = RecyclerView.VERTICAL
            binding.mRecyclerView.layoutManager = layoutManager

            binding.mRecyclerView.addItemDecoration(
                EditionsProductFragmentMarginDecoration(
                    layoutManager = layoutManager,
                ),
            )

            // The listener is given this controller as well as the RecyclerView.
            binding.mRecyclerView.addOnLayoutChangeListener(
                RecyclerViewLayoutChangeListener(
                    recyclerView = binding.mRecyclerView,
                    controller = this@EditionsProductController,
                ),
            )
        }
    }

    private fun updateContent(update: EditionsProductModelUpdate, editionsStandalone: EditionsStandalone) {
        val model = update.model
        this.model = model
        val uiConfiguration = this.uiConfiguration
        val libraryEditionsDisplayConfig = this.libraryEditionsDisplayConfig
        val adapter = adapter
        // A New update, a missing adapter or a null model leads to a full rebuild, and a null
        // model ends in the empty state. Any other update patches the adapters in place.
        if (update !is EditionsProductModelUpdate.New && adapter != null && model != null) {
            updateAdapters(model, adapter)
        } else {
            createAdapters(model, editionsStandalone, uiConfiguration, libraryEditionsDisplayConfig)
        }
    }

    private fun updateAdapters(model: EditionsProductModel, adapter: ConcatAdapter) {
        // Relies on the layout from createAdapters: index 0 is the latest-edition adapter and
        // index i shows model.sections[i - 1]. It assumes the section count has not changed since
        // the rebuild.
        adapter.adapters.forEachIndexed { index, innerAdapter ->
            if (index == 0) {
                (innerAdapter as LatestEditionAdapter).edition = model.latestEdition
            } else {
                (innerAdapter as EditionsCollapsibleSectionAdapter).also {
                    val sectionModel = model.sections[index - 1]
                    // Only sections whose model changed are touched, which avoids needless
                    // refreshes of unchanged sections.
                    if (it.sectionModel != sectionModel) {
                        // Whether the old section had no editions is captured before the swap, so
                        // updateVisibleItems can tell a section that has just loaded.
                        val wasEmpty = it.sectionModel.editions.isEmpty()
                        it.sectionModel = sectionModel
                        it.updateVisibleItems(wasEmpty)
                    }
                }
            }
        }
    }

    private fun createAdapters(
        model: EditionsProductModel?,
        editionsStandalone: EditionsStandalone,
        uiConfiguration: UiConfiguration,
        libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
    ) {
            val adapters: List<RecyclerView.Adapter<out RecyclerView.ViewHolder>> = model?.let { nonnullModel ->
                val latestEditionAdapter = LatestEditionAdapter(
                    context = context,
                    edition = nonnullModel.latestEdition,
                    coverProvider = editionsStandalone.editions.editionCoverProvider,
                    downloadCoordinator = editionsStandalone.downloadCoordinator,
                    editionsDeleter = editionsStandalone.editionsDeleter,
                    scope = lifecycleScope,
                    uiConfiguration = uiConfiguration,
                    libraryEditionsDisplayConfig = libraryEditionsDisplayConfig,
                ) {
                    downloadReadButtonTitleProvider.buttonTitleForProduct(nonnullModel.latestEdition)
                }

                // Sections with no editions yet start collapsed.
                listOf(latestEditionAdapter) + nonnullModel.sections.mapIndexed { index, section ->
                    EditionsCollapsibleSectionAdapter(
                        context = context,
                        coverProvider = editionsStandalone.editions.editionCoverProvider,
                        downloadCoordinator = editionsStandalone.downloadCoordinator,
                        scope = lifecycleScope,
                        sectionModel = section,
                        isCollapsed = nonnullModel.sections[index].editions.isEmpty(),
                    )
                }
            } ?: listOf()

        // Loading is hidden on the first content update, whether or not there is anything to show.
        binding.mLoading.visibility = View.GONE

        if (adapters.isEmpty()) {
            binding.mRecyclerView.visibility = View.GONE
            binding.mEmpty.visibility = View.VISIBLE
        } else {
            binding.mRecyclerView.visibility = View.VISIBLE
            binding.mEmpty.visibility = View.GONE
        }

        editionTapJob?.cancel()
        // Every adapter in the list must implement EditionTapSource, or this cast throws. All tap
        // streams merge into one job.
        editionTapJob = adapters.map { it as EditionTapSource }.map { it.editionTappedFlow }
            .merge()
            .onEach { edition ->
                // Opens a downloaded edition, cancels a running download or starts one.
                editionsStandalone.editionTapHandler.handleTap(edition)
            }.launchIn(lifecycleScope)

        sectionExpandedJob?.cancel()
        // Only section adapters emit expansion events, so the latest-edition adapter is filtered
        // out.
        sectionExpandedJob = adapters.mapNotNull { it as? EditionsCollapsibleSectionAdapter }
            .map { it.sectionExpandedFlow }
            .merge()
            .onEach { section ->
                contentProvider?.updateWithExpandedSection(section)
            }.launchIn(lifecycleScope)

        // The new ConcatAdapter uses the same shared view-type config, which the span lookup
        // depends on.
        val config = ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build()
        ConcatAdapter(config, adapters).also {
            adapter = it
            binding.mRecyclerView.adapter = it
        }
    }

    /**
     * The completion gets false when no adapter or model is available. An id that parses but is
     * not found still scrolls to the top and reports true.
     */
    fun scrollToId(uuid: String, completion: ((successful: Boolean) -> Unit)) {
        lifecycleScope.launchWithOuterScope {
            // Position 0 is the latest edition; every section adapter starts with a header row.
            // An id not found in any section scrolls to the top.
            fun performScroll(id: UUID, model: EditionsProductModel): Boolean {
                // Example: if section 0's adapter has 4 items (positions 1 to 4), the second
                // edition of section 1 lands at 1 + 4 + 1 + 1 = 7.
                var position = 0
                if (model.latestEdition.id != id) {
                    val adapters = adapter?.adapters ?: return false
                    var sectionStart = 1
                    for ((sectionIndex, section) in model.sections.withIndex()) {
                        val indexInSection = section.editions.indexOfFirst { it.id == id }
                        if (indexInSection != -1) {
                            position = sectionStart + 1 + indexInSection
                            break
                        }
                        // Adds the section adapter's itemCount, header included, so the next
                        // section's start follows whatever that adapter shows.
                        sectionStart += adapters[sectionIndex + 1].itemCount
                    }
                }
                binding.mRecyclerView.smoothSnapToPosition(position)
                return true
            }

            // UUID.fromString throws IllegalArgumentException on a malformed id string.
            val id = UUID.fromString(uuid)
            val loadedModel = model

            // The edition counts as loaded if it is the latest edition or appears in any section's
            // current editions.
            val isLoaded = loadedModel?.latestEdition?.id == id ||
                loadedModel?.sections?.flatMap { it.editions }?.any { it.id == id } == true
            if (isLoaded && loadedModel != null) {
                completion(performScroll(id, loadedModel))
                return@launchWithOuterScope
            }

            // Load the section containing the edition before scrolling.
            contentProvider?.updateWithSectionContainingEdition(id)?.join()

            // The field is read again after the load job finishes, since updateContent replaces it
            // when new content is emitted.
            val updatedModel = model
            completion(if (updatedModel != null) performScroll(id, updatedModel) else false)
        }
    }
}
