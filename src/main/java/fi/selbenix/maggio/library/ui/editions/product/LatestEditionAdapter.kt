/*
 * Shows a single edition through a one-item adapter: its title, an optional scrollable
 * description, an action button titled by buttonTitleProvider, and a cover sized from the
 * RecyclerView's measured size and the layout variant named by the root view's tag. While the
 * adapter is attached to a RecyclerView, one job listens for download progress, which rebinds the
 * visible holder, and for deletions, which trigger a full rebind; detaching cancels that job. Taps
 * on the button or the cover are emitted on editionTappedFlow. The public edition property is read
 * again on every bind, update and tap, so assigning a new edition takes effect at the next of
 * these.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Layout
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionsDeleter
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.EditionsLatestEditionViewBinding
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.ui.config.configureButtonStyle
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class LatestEditionAdapter(
    private val context: Context,
    public var edition: Edition,
    private val coverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope,
    private val uiConfiguration: UiConfiguration,
    private val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
    private val buttonTitleProvider: () -> CharSequence,
) : RecyclerView.Adapter<LatestEditionAdapter.LatestEditionViewHolder>(), EditionTapSource {

    /**
     * Chosen from the root view's tag string in getLayoutType. COMPACT sizes the cover from the
     * item width; NARROW and WIDE size it from a target container height.
     */
    enum class LayoutType {
        COMPACT,
        NARROW,
        WIDE
    }

    /**
     * Set in onAttachedToRecyclerView and cleared on detach. While it is null, download updates
     * are ignored, targetHeight falls back to MATCH_PARENT and the description touch listener
     * skips its request.
     */
    private var recyclerView: RecyclerView? = null
    private val layoutInflater = LayoutInflater.from(context)

    /**
     * Created with the default replay and buffer of zero, so a tap emitted while nothing collects
     * editionTappedFlow is dropped rather than stored.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    /**
     * Holds the parent job of both update collectors, so cancelling it stops both at once.
     */
    private var updatesJob: Job? = null

    /**
     * Both collectors are launched with launchIn(this), which makes them children of the returned
     * job. Emissions for other edition ids are ignored, and edition is compared at each emission
     * rather than captured at launch.
     */
    private fun collectUpdates(): Job = scope.launch {
        downloadCoordinator.activeDownloadsFlow.onEach { activeDownloads ->
            val latestEditionDownloadInformation = activeDownloads[edition.id] ?: return@onEach
            updateDownloadInformation(latestEditionDownloadInformation)
        }.launchIn(this)

        editionsDeleter.deletedEditionFlow.onEach { deletedEdition ->
            if (deletedEdition.id == edition.id) {
                // Rebinds the single item, so onBindViewHolder reads activeDownloads again and
                // shows or hides the progress views to match.
                notifyDataSetChanged()
            }
        }.launchIn(this)
    }

    override fun onBindViewHolder(holder: LatestEditionViewHolder, position: Int) {
        // Null when no download is active, in which case the progress views are hidden.
        val latestEditionDownloadInformation = downloadCoordinator.activeDownloads[edition.id]
        holder.bind(edition, latestEditionDownloadInformation)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LatestEditionViewHolder {
        val latestEditionBinding =
            EditionsLatestEditionViewBinding.inflate(layoutInflater, parent, false).apply {
                val colorsConfiguration = uiConfiguration.colorsConfiguration
                // Applies the base style first, so a display config, when present, can override it
                // in the next step.
                colorsConfiguration.setButtonStyleNormal(latestEditionDownloadReadButton, uiConfiguration.getButtonStyle(false))

                libraryEditionsDisplayConfig?.let {
                    latestEditionDownloadReadButton.configureButtonStyle(libraryEditionsDisplayConfig.latestIssue.defaultButton)
                }

                // One theme-resolved color is used as the text color for both the title and the
                // description.
                val defaultGroup = ColorGroup(-1, -9408400)
                val backgroundColor = defaultGroup.colorForCurrentTheme(context)
                latestEditionTitle.setTextColor(backgroundColor)
                latestEditionDescription.setTextColor(backgroundColor)

                // emit is a suspending call, so it runs in a coroutine. The lambda reads the
                // adapter's edition at tap time, not at view creation.
                latestEditionDownloadReadButton.setOnClickListener {
                    scope.launch {
                        mutableEditionTappedFlow.emit(edition)
                    }
                }
                // The cover emits the same tap as the button.
                latestEditionCover.setOnClickListener {
                    scope.launch {
                        mutableEditionTappedFlow.emit(edition)
                    }
                }
            }

        return LatestEditionViewHolder(latestEditionBinding)
    }

    /**
     * Only rebinds when the layout manager is a GridLayoutManager and the holder at the first
     * visible position is this adapter's holder. Otherwise the update is dropped and is shown at
     * the next full bind.
     */
    private fun updateDownloadInformation(latestEditionDownloadInformation: EditionDownloadInformation) {
        val recyclerView = recyclerView ?: return
        val layoutManager = recyclerView.layoutManager ?: return

        // Don't do anything if the latest edition view holder isn't visible
        if (layoutManager is GridLayoutManager) {
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            val latestEditionViewHolder = recyclerView.findViewHolderForAdapterPosition(firstVisibleItemPosition)
            if (latestEditionViewHolder is LatestEditionViewHolder) {
                latestEditionViewHolder.bind(edition, latestEditionDownloadInformation)
            }
        }
    }

    override fun getItemCount(): Int {
        // Always exactly one item, the current edition.
        return 1
    }

    override fun getItemViewType(position: Int): Int {
        // Reports the ordinal of the shared view-type enum, so this item's type can be told apart
        // when adapters are combined.
        return EditionsProductFragmentViewType.LATEST_EDITION.ordinal
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        // Cancels any earlier collector before starting a new one, so attaching again does not
        // leave two jobs updating the same holder.
        updatesJob?.cancel()
        updatesJob = collectUpdates()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
        updatesJob?.cancel()
        updatesJob = null
    }

    inner class LatestEditionViewHolder(private val binding: EditionsLatestEditionViewBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Handle of the most recent cover request. Each configure call replaces it.
         */
        private var loadCoverCancelable: Cancelable? = null

        private fun configureCover(edition: Edition, layoutType: LayoutType, containerHeight: Int) {
            when (layoutType) {
                LayoutType.COMPACT -> configureCoverCompact(edition)
                LayoutType.NARROW, LayoutType.WIDE -> configureCover(edition, containerHeight)
            }
        }

        /**
         * MATCH_PARENT acts as the "no fixed height" signal from targetHeight, and in that case
         * the cover is left unchanged. Otherwise the width keeps the cover's aspect ratio with
         * integer truncation: a 600×800 cover in a 900 px container gets 600*900/800 = 675 px.
         */
        private fun configureCover(edition: Edition, containerHeight: Int) {
            if (containerHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
                return
            }
            val coverImageView = binding.latestEditionCover
            val coverWidth = (edition.coverSize.width * containerHeight) / edition.coverSize.height
            val layoutParams = FrameLayout.LayoutParams(coverWidth, containerHeight)
            coverImageView.layoutParams = layoutParams

            // Requests a bitmap at the exact laid-out size and sets it when the callback fires.
            loadCoverCancelable = coverProvider.coverBitmapForEdition(edition, IntSize(coverWidth, containerHeight)) { bitmap, _ ->
                coverImageView.setImageBitmap(bitmap)
            }
        }

        /**
         * Changes the existing LayoutParams in place. The change only shows after the
         * requestLayout call in bind. MATCH_PARENT leaves whatever height was set before.
         */
        private fun configureContainer(height: Int) {
            if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
                return
            }
            val layoutParams = binding.root.layoutParams
            layoutParams.height = height
        }

        /**
         * Fills the root's current width and derives the height from the aspect ratio: at 1080 px
         * width a 600×800 cover becomes 1080*800/600 = 1440 px tall. The width is read when bind's
         * posted block runs, not during binding.
         */
        private fun configureCoverCompact(edition: Edition) {
            val coverImageView = binding.latestEditionCover
            val itemViewWidth = binding.root.width
            val coverHeight = (itemViewWidth * edition.coverSize.height) / edition.coverSize.width
            val layoutParams = FrameLayout.LayoutParams(itemViewWidth, coverHeight)
            coverImageView.layoutParams = layoutParams

            loadCoverCancelable = coverProvider.coverBitmapForEdition(edition, IntSize(itemViewWidth, coverHeight)) { bitmap, _ ->
                coverImageView.setImageBitmap(bitmap)
            }
        }

        /**
         * Any tag other than these three strings, including a missing tag, throws
         * IllegalStateException.
         */
        private fun getLayoutType(): LayoutType {
            return when (binding.root.tag) {
                "compact" -> LayoutType.COMPACT
                "narrow" -> LayoutType.NARROW
                "wide" -> LayoutType.WIDE
                else -> error("Unknown layout type")
            }
        }

        /**
         * Returns MATCH_PARENT when detached, in COMPACT mode, or before the RecyclerView has a
         * measured size. In landscape, 1920×1080 gives 1080*0.9 = 972. In portrait, 1080×1920
         * gives 1080*0.75 = 810. A square size takes the portrait branch.
         */
        private fun targetHeight(layoutType: LayoutType): Int {
            val recyclerView = this@LatestEditionAdapter.recyclerView ?: run {
                return ViewGroup.LayoutParams.MATCH_PARENT
            }

            if (layoutType == LayoutType.COMPACT) {
                return ViewGroup.LayoutParams.MATCH_PARENT
            }

            val width = recyclerView.measuredWidth
            val height = recyclerView.measuredHeight
            if (width == 0 || height == 0) {
                return ViewGroup.LayoutParams.MATCH_PARENT
            }

            return if (width > height) { //landscape
                (height * 0.9).toInt()
            } else {
                (width * 0.75).toInt()
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        fun bind(edition: Edition, latestEditionDownloadInformation: EditionDownloadInformation?) {
            // Sizing is posted so it runs after the current binding pass and can read measured
            // sizes. Text and visibility below are set right away.
            binding.root.post {
                val layoutType = getLayoutType()
                val containerHeight = targetHeight(layoutType)
                configureContainer(containerHeight)
                configureCover(edition, layoutType, containerHeight)
                // Apply the changed LayoutParams
                binding.root.requestLayout()
            }

            binding.latestEditionTitle.text = edition.title
            // Inter-word justification exists only from API 29 (Q), so older versions keep the
            // default alignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                binding.latestEditionTitle.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
            }
            // The provider is called on every bind, so the button text can change between binds.
            binding.latestEditionDownloadReadButton.text = buttonTitleProvider()
            val latestEditionDescription = binding.latestEditionDescription
            val edShortDescription = edition.description
            if (edShortDescription.isNullOrEmpty()) {
                latestEditionDescription.visibility = View.GONE
            } else {
                latestEditionDescription.visibility = View.VISIBLE
                if (getLayoutType() != LayoutType.COMPACT) {
                    // In non-compact layouts, when the description's text is taller than its view,
                    // the parent RecyclerView is asked not to intercept this gesture so the text
                    // can scroll. Returning false lets the TextView still handle the event itself.
                    latestEditionDescription.setOnTouchListener { v, event ->
                        val textTotalHeight =
                            latestEditionDescription.layout.getLineBottom(latestEditionDescription.lineCount - 1) -
                                latestEditionDescription.layout.getLineTop(0)
                        if (textTotalHeight > latestEditionDescription.height) {
                            recyclerView?.requestDisallowInterceptTouchEvent(true)
                        }
                        return@setOnTouchListener false
                    }
                }
                latestEditionDescription.apply {
                    // Makes the description scrollable inside its fixed bounds in every layout
                    // type.
                    movementMethod = ScrollingMovementMethod.getInstance()
                    text = edition.description
                }
            }
            // With no active download the progress views are hidden.
            if (latestEditionDownloadInformation != null) {
                updateDownloadProgressView(
                    cover = binding.latestEditionCover,
                    loadingProgressView = binding.issueLoadingProgress,
                    preparingSpinner = binding.issuePreparingSpinner.root,
                    downloadInformation = latestEditionDownloadInformation,
                )
            } else {
                binding.issueLoadingProgress.visibility = View.GONE
                binding.issuePreparingSpinner.root.visibility = View.GONE
            }
        }
    }
}
