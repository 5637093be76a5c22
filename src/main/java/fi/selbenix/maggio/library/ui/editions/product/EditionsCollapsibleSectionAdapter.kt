/*
 * Drives a collapsible section of editions inside a RecyclerView: position 0 is always a header,
 * and while expanded it is followed by one cell per edition. Tapping the header toggles the
 * collapsed flag and reports inserted or removed rows. Expanding a section that has no editions
 * instead emits the section on a flow, so a listener can supply editions and then call
 * updateVisibleItems. While attached to a RecyclerView, the adapter collects active downloads and
 * pushes progress to its cells, but only while the section is expanded. Edition taps from every
 * cell are merged into one flow.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class EditionsCollapsibleSectionAdapter(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope,
    var sectionModel: EditionsSection,
    private var isCollapsed: Boolean = true,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    EditionTapSource {

    /**
     * Set on attach and cleared on detach; the download collector does nothing while this is null.
     */
    private var recyclerView: RecyclerView? = null
    private val layoutInflater = LayoutInflater.from(context)

    /**
     * Shared with every edition holder, which emits the tapped edition into it.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow = mutableEditionTappedFlow.asSharedFlow()

    private val mutableSectionExpandedFlow = MutableSharedFlow<EditionsSection>()
    val sectionExpandedFlow = mutableSectionExpandedFlow.asSharedFlow()

    /**
     * At most one collector runs at a time: attach replaces it, and detach cancels it.
     */
    private var downloadsJob: Job? = null

    private fun collectActiveDownloads(): Job {
        return downloadCoordinator.activeDownloadsFlow
            .onEach { activeDownloads ->
                val recyclerView = recyclerView ?: return@onEach
                // A collapsed section shows no edition cells, so progress updates are dropped.
                if (isCollapsed) return@onEach

                activeDownloads.values.forEach { downloadInformation ->
                    recyclerView.updateDownloadInformation(downloadInformation)
                }
            }
            .launchIn(scope)
    }

    private fun toggle() {
        isCollapsed = !isCollapsed

        // Rows 1 through size are added or removed together, so item counts stay consistent with
        // getItemCount.
        if (sectionModel.editions.isNotEmpty()) {
            if (isCollapsed) {
                notifyItemRangeRemoved(1, sectionModel.editions.size)
            } else {
                notifyItemRangeInserted(1, sectionModel.editions.size)
            }
        } else if (!isCollapsed) {
            // An empty section has nothing to insert, so expanding asks listeners for its content
            // instead.
            scope.launchWithOuterScope {
                mutableSectionExpandedFlow.emit(sectionModel)
            }
        }

        // Rebinds the header so its indicator rotation follows the new state.
        notifyItemChanged(0)
    }

    override fun getItemCount(): Int {
        // For example, 4 editions give 1 item when collapsed and 5 when expanded.
        return if (isCollapsed) {
            1
        } else {
            sectionModel.editions.size + 1
        }
    }

    /**
     * The header and edition types are returned as ordinals, and onCreateViewHolder maps them back
     * through the enum's values.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            EditionsProductFragmentViewType.HEADER.ordinal
        } else {
            EditionsProductFragmentViewType.EDITION.ordinal
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        // Cancels a collector from an earlier attach before starting a new one.
        downloadsJob?.cancel()
        downloadsJob = collectActiveDownloads()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.bind(sectionModel.title, isCollapsed)
            // The listener is set again on every bind, so a reused header always toggles this
            // adapter.
            holder.itemView.setOnClickListener { toggle() }
        } else if (holder is EditionViewHolder) {
            // Position 0 is the header, so position 3 maps to editions[2].
            val edition = sectionModel.editions[position - 1]
            // Passes any download already in progress so a fresh cell shows its current state.
            val information = downloadCoordinator.activeDownloads[edition.id]
            holder.bind(edition, information)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (EditionsProductFragmentViewType.values()[viewType]) {
            EditionsProductFragmentViewType.LATEST_EDITION -> {
                // This adapter never returns this type, so reaching it throws.
                error("Latest edition should not be in a section")
            }
            EditionsProductFragmentViewType.HEADER -> {
                HeaderViewHolder(MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false))
            }
            EditionsProductFragmentViewType.EDITION -> {
                EditionViewHolder(
                    binding = MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false),
                    coverProvider = coverProvider,
                    mutableEditionTappedFlow = mutableEditionTappedFlow,
                    scope = scope,
                )
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Stops progress collection while there is no RecyclerView to update.
        this.recyclerView = null
        downloadsJob?.cancel()
        downloadsJob = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is EditionViewHolder) {
            // Cancels the cover load and resets the cell before it is reused.
            holder.recycle()
        }
        super.onViewRecycled(holder)
    }

    /**
     * Expands the section and notifies the adapter, animating the inserted
     * edition views when [animated] is true.
     */
    fun updateVisibleItems(animated: Boolean) {
        // The flag is set directly rather than flipped, so this always leaves the section
        // expanded.
        isCollapsed = false

        if (animated) {
            notifyItemRangeInserted(1, sectionModel.editions.size)
        } else {
            notifyDataSetChanged()
        }
    }

    /**
     * An inner class, so each header holder is tied to the adapter that created it.
     */
    inner class HeaderViewHolder(private val binding: MEditionsSectionHeaderBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(title: String, isCollapsed: Boolean) {
            binding.mSectionTitle.text = title
            // The indicator turns 90 degrees when the section is expanded.
            binding.mSectionIndicator.rotation = if (isCollapsed) 0f else 90f
        }
    }
}
