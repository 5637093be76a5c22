/*
 * Lays out edition covers with their titles, either in a single row when the parent limits the
 * height or in a grid whose column count depends on screen width in dp and a layout mode. update
 * stores the editions and collaborators, restarts the collector that forwards active downloads to
 * per-edition holders, rebuilds the child views and requests layout. onMeasure then fixes the
 * column and row counts and one size per cover, and onLayout uses those sizes to measure and place
 * each child and to load covers not yet shown at that width. Taps become emissions on a shared
 * flow, launched in the scope given to update.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import fi.selbenix.common.IntSize
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.ImageLoading
import fi.selbenix.maggio.library.ui.editions.configureCoverWithoutResizing
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class LatestEditionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ViewGroup(context, attrs), View.OnClickListener, EditionTapSource {
    private var editions: List<Edition> = listOf()
    /**
     * One size per edition, in edition order, written only by onMeasure; onLayout and
     * calculateTotalHeight index it as row * columnCount + col.
     */
    private var coverSizes: List<IntSize> = listOf()
    /**
     * Stays zero until the first onMeasure with editions and views; onLayout returns early while
     * either count is zero.
     */
    private var columnCount = 0
    private var rowCount = 0
    /**
     * Bindings in the same order as editions, so a child's position equals its edition's index.
     */
    private var editionViews: MutableList<MRecyclerGridItemIssueBinding> = ArrayList()
    private var coverProvider: EditionCoverBitmapProvider? = null
    private var downloadCoordinator: EditionsDownloadCoordinator? = null
    /**
     * Keyed by edition id; if two editions share an id, the later holder replaces the earlier one
     * and only it gets download updates.
     */
    private val issueViewHolders: MutableMap<UUID, EditionViewHolder> = hashMapOf()

    /**
     * No replay and no buffer, so a tap emitted while nothing collects editionTappedFlow is
     * dropped.
     */
    private val mutableEditionTappedFlow: MutableSharedFlow<Edition> = MutableSharedFlow()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    private var gravity = Gravity.CENTER_HORIZONTAL
    /**
     * Read only on the unspecified-height path of onMeasure; the one-row path ignores it.
     */
    private var layoutPriority = LatestEditionsViewLayoutMode.FILL_WIDTH
    private var editionsTitleColor = ContextCompat.getColor(context, R.color.m_card_issue_text_title)
    private var scope: CoroutineScope? = null
    private var downloadsJob: Job? = null
    private val inflater = LayoutInflater.from(context)

    /**
     * Passed to the column calculators as coverSize; only its aspect ratio is used there, to pick
     * a branch.
     */
    private val portraitSize = with(ImageLoading.displayResolution(context)) {
        IntSize(portraitScreenWidth, portraitScreenHeight)
    }

    private val landscapeSize = with(ImageLoading.displayResolution(context)) {
        IntSize(landscapeScreenWidth, landscapeScreenHeight)
    }

    /**
     * Title colour is applied when createViews builds the views, so this colour is used by views
     * built in later update calls.
     */
    fun setIssuesTitleColor(editionsTitleColor: Int) {
        this.editionsTitleColor = editionsTitleColor

        invalidate()
    }

    /**
     * Replaces all content: the collector is restarted, holders and child views are rebuilt, and
     * requestLayout makes onMeasure and onLayout run again with the new list.
     */
    fun update(
        editions: List<Edition>,
        coverProvider: EditionCoverBitmapProvider,
        downloadCoordinator: EditionsDownloadCoordinator,
        gravity: Int,
        layoutMode: LatestEditionsViewLayoutMode,
        scope: CoroutineScope,
    ) {
        this.editions = editions
        this.coverProvider = coverProvider
        this.downloadCoordinator = downloadCoordinator
        this.gravity = gravity
        this.layoutPriority = layoutMode
        this.scope = scope

        // Each call cancels the previous collector and starts a new one in the given scope.
        // Updates reach only editions that have a holder in issueViewHolders.
        downloadsJob?.cancel()
        // The collector reads issueViewHolders at each emission, so after the map is refilled
        // below it reaches the new holders; downloads for editions no longer shown find no holder
        // and are skipped.
        downloadsJob = downloadCoordinator.activeDownloadsFlow.onEach { downloads ->
            downloads.values.forEach { downloadInformation ->
                issueViewHolders[downloadInformation.edition.id]?.updateDownloadInformation(downloadInformation)
            }
        }.launchIn(scope)

        issueViewHolders.clear()

        // Children are removed before createViews adds new ones, so child views match editionViews
        // one to one.
        removeAllViews()
        createViews(scope)
        requestLayout()
    }

    /**
     * Returns without adding views when there are no editions or no cover provider has been set.
     */
    private fun createViews(scope: CoroutineScope) {
        if (editions.isEmpty()) return
        val coverProvider = coverProvider ?: return

        editionViews = ArrayList()

        val editionCount = editions.count()
        for (index in 0 until editionCount) {
            val edition = editions[index]

            // Inflated without attaching, then added with addView below so each child is added
            // exactly once.
            val component = MRecyclerGridItemIssueBinding.inflate(inflater, this, false)
            component.mName.text = edition.title
            component.mName.setTextColor(editionsTitleColor)
            component.mImage.scaleType = ImageView.ScaleType.FIT_CENTER

            editionViews.add(component)

            addView(component.root)
            issueViewHolders[edition.id] =
                EditionViewHolder(component, coverProvider, mutableEditionTappedFlow, scope)
            // The tag holds the edition's index, which onClick reads to find the tapped edition.
            component.root.tag = index
            component.root.isClickable = true
            component.root.setOnClickListener(this)
        }
    }

    /**
     * The index is checked against the current editions list; the emission runs in a coroutine
     * because emit suspends, and nothing happens if update has not yet set a scope.
     */
    override fun onClick(view: View) {
        val index = view.tag as Int
        if (index < editions.count()) {
            scope?.launch {
                val edition = editions[index]
                mutableEditionTappedFlow.emit(edition)
            }
        }
    }

    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Column and row counts are set only in onMeasure. Relies on coverSizes holding one entry
        // per view, and these are filled by onMeasure.
        if (editionViews.isEmpty() || columnCount == 0 || rowCount == 0) return
        // Title height of 23 dp matches nameHeight in calculateTotalHeight, so rows fit the height
        // reported by onMeasure.
        val width = r - l
        val spacing = context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt()
        val spacing2 = spacing * 2
        val titleHeight = (23 * context.resources.displayMetrics.density).toInt()

        var y = 0
        for (row in 0 until rowCount) {
            var initialOffset: Int
            var offset: Int
            val colsLeft =
                min(editionViews.count() - row * columnCount, columnCount)

            // Centres a partly filled row. Example: width 500, spacing 10, two covers of width 100
            // in a three-column row: free space 500 - 210 = 290, mean 100, optimal 290 / 3 =
            // 96.67, margin 96, first x (290 - 96) / 2 = 97, second x 97 + 100 + 96 = 293.
            if (gravity == Gravity.CENTER_HORIZONTAL && colsLeft < columnCount) {
                val coverStartIndex = row * columnCount
                val coverEndIndex = coverStartIndex + colsLeft
                var totalCoverWidth = 0
                for (col in coverStartIndex until coverEndIndex) {
                    totalCoverWidth += coverSizes[col].width
                }
                var totalAvailableSpace = width - (totalCoverWidth + spacing * (colsLeft - 1))

                if (colsLeft > 1) {
                    val meanWidth = totalCoverWidth.toFloat() / colsLeft.toFloat()
                    val optimalWidth = totalAvailableSpace.toFloat() / (colsLeft + 1).toFloat()

                    val margin = min(meanWidth, optimalWidth).toInt()
                    initialOffset = (totalAvailableSpace - margin) / 2
                    offset = margin
                } else {
                    // A single cover gets half of the free space on its left, which centres it.
                    initialOffset = totalAvailableSpace / 2
                    offset = 0
                }
            } else {
                // Full rows and non-centred gravity use a fixed gap of spacing; only START also
                // indents the first cover by spacing.
                initialOffset = if (gravity == Gravity.START) spacing else 0
                offset = spacing
            }

            var x = initialOffset
            for (col in 0 until columnCount) {
                val coverIndex = row * columnCount + col
                if (coverIndex >= editionViews.count()) break
                val coverSize = coverSizes[coverIndex]

                val component = editionViews[coverIndex]
                val bitmap = component.mImage
                // Relayout cover
                val layoutParams = bitmap.layoutParams
                layoutParams.width = coverSize.width
                layoutParams.height = coverSize.height
                bitmap.layoutParams = layoutParams

                component.mName.width = coverSize.width

                component.root.measure(
                    coverSize.width,
                    coverSize.height + titleHeight,
                )
                component.root.layout(
                    x,
                    y,
                    x + coverSize.width,
                    y + coverSize.height + titleHeight,
                )
                x += coverSize.width + offset

                val edition = editions[coverIndex]

                // Don't re-configure cover if it's already loaded with correct dimensions
                if (!coverIsLoaded(bitmap, coverSize.width)) {
                    coverProvider?.let {
                        configureCoverWithoutResizing(edition, component, it)
                    }
                }
            }

            // Update start y for next row, row height is cover height + titleHeight + spacing2
            y += coverSizes[row * columnCount].height + titleHeight + spacing2
        }
    }

    /**
     * Returns
     * 1. `false` Image is not loaded or is smaller than the desired requested size
     * 2.  `true` Image is already loaded and is greater than or equal to the desired requested size
     *
     * @param view Image view to check
     * @param requestedWidth Requested width of the image
     * @return true if the image is loaded
     */
    private fun coverIsLoaded(view: ImageView, requestedWidth: Int): Boolean {
        val drawable = view.drawable
        val isLoaded = drawable != null
        if (isLoaded && drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            return bitmap != null && bitmap.width >= requestedWidth
        }
        // A drawable that is not a BitmapDrawable counts as loaded, whatever its size.
        return isLoaded
    }

    /**
     * Example for grid mode: if the screen is 1080 x 2340 px at density 2.75 and the horizontal
     * margin resolves to 44 px, available width is 992 px, about 360 dp, FILL_WIDTH gives 2
     * columns and 5 editions give ceil(5 / 2) = 3 rows.
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        // Do nothing if no issues
        if (editions.isEmpty() || editionViews.isEmpty()) {
            setMeasuredDimension(widthSize, 0)
            return
        }

        // Constrained height mode - lay views in one row
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            columnCount = editions.count()
            rowCount = 1
            coverSizes = calculateCoverSizes(widthSize, columnCount, rowCount, editions, context)
            setMeasuredDimension(widthSize, heightSize)
            return
        }

        // Unspecified height mode - lay views in a grid sized from the screen width
        val screenSize = AndroidVersionUtils.displaySize(context)
        val horizontalMargin =
            context.resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt()
        val availableWidthLandscape =
            max(screenSize.width, screenSize.height) - horizontalMargin * 2
        val availableWidthPortrait =
            min(screenSize.width, screenSize.height) - horizontalMargin * 2

        val isPortrait = screenSize.width < screenSize.height
        val availableWidth = if (isPortrait) availableWidthPortrait else availableWidthLandscape
        val widthDp = availableWidth / context.resources.displayMetrics.density
        val coverSize = if (isPortrait) portraitSize else landscapeSize
        columnCount =
            calculateNumColumnsForEffectiveWidth(widthDp.toInt(), layoutPriority, coverSize)
        rowCount = ceil(editions.count().toDouble() / columnCount.toDouble()).toInt()

        coverSizes =
            calculateCoverSizes(availableWidth, columnCount, rowCount, editions, context)

        val totalHeight = calculateTotalHeight(rowCount, columnCount, coverSizes, context)
        setMeasuredDimension(widthSize, totalHeight)
    }

    /**
     * Picks the column count for the layout mode; thresholds are in dp, so the same screen gives
     * the same count at any density.
     */
    private fun calculateNumColumnsForEffectiveWidth(
        widthDp: Int,
        priority: LatestEditionsViewLayoutMode,
        coverSize: IntSize?,
    ): Int =
        when (priority) {
            LatestEditionsViewLayoutMode.FILL_WIDTH -> calculateNumColumnsForFillWidthMode(widthDp)
            LatestEditionsViewLayoutMode.REDUCED_HEIGHT -> calculateNumColumnsForReducedHeightMode(widthDp)
            LatestEditionsViewLayoutMode.FILL_WIDTH_EXTRA_HEIGHT -> calculateNumColumnsForFillWidthModeExtraHeight(
                widthDp,
                coverSize,
            )
            LatestEditionsViewLayoutMode.LESS_REDUCED_HEIGHT -> calculateNumColumnsForLessReducedHeightMode(
                widthDp,
                coverSize,
            )
        }

    private fun calculateNumColumnsForFillWidthMode(widthDp: Int): Int =
        when {
            widthDp < 450 -> 2
            widthDp < 800 -> 3
            widthDp < 1100 -> 4
            else -> 5
        }

    private fun calculateNumColumnsForReducedHeightMode(widthDp: Int): Int =
        when {
            widthDp < 450 -> 3
            widthDp < 800 -> 5
            widthDp < 1100 -> 6
            else -> 7
        }

    /**
     * Uses the fill-width counts below 450 dp, without a size, or when the screen size is wider
     * than tall; otherwise always 2 columns, so covers get taller. Example: 600 dp with a portrait
     * size gives 2 instead of 3.
     */
    private fun calculateNumColumnsForFillWidthModeExtraHeight(
        widthDp: Int,
        coverSize: IntSize?,
    ): Int {
        coverSize ?: return calculateNumColumnsForFillWidthMode(widthDp)
        if (widthDp < 450) {
            return calculateNumColumnsForFillWidthMode(widthDp)
        }

        return when {
            coverSize.width > coverSize.height -> // Use the regular mode in landscape
                calculateNumColumnsForFillWidthMode(widthDp)
            else -> 2
        }
    }

    /**
     * Uses the reduced-height counts below 450 dp, without a size, or when the screen size is
     * wider than tall; otherwise 3 columns when height / width exceeds 1.4, such as 2340 / 1080,
     * and 5 for less elongated screens.
     */
    private fun calculateNumColumnsForLessReducedHeightMode(widthDp: Int, coverSize: IntSize?): Int {
        coverSize ?: return calculateNumColumnsForReducedHeightMode(widthDp)
        if (widthDp < 450) {
            return calculateNumColumnsForReducedHeightMode(widthDp)
        }

        return when {
            coverSize.width > coverSize.height -> // use the reduced mode in landscape
                calculateNumColumnsForReducedHeightMode(widthDp)
            coverSize.height.toFloat() / coverSize.width
                .toFloat() > 1.4f ->
                3
            else -> 5
        }
    }

    /**
     * Gives every cover in a row one shared height and spreads the row's width by aspect ratio.
     * Example: effective width 972, 2 columns, base width 486, covers 300 x 400 and 300 x 450:
     * base height max(648, 729) = 729, template widths 546 and 486 (total 1032), widths
     * ceil(514.26) = 515 and ceil(457.74) = 458, both 687 high.
     */
    private fun calculateCoverSizes(
        availableWidth: Int,
        columnCount: Int,
        rowCount: Int,
        editions: List<Edition>,
        context: Context,
    ): List<IntSize> {
        if (editions.isEmpty()) return listOf()

        val result = ArrayList<IntSize>(editions.count())

        // Removes the gaps between columns; each column then gets an equal base width.
        val effectiveWidth = availableWidth - (columnCount - 1) *
                context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt()
        val baseSuggestedWidth = (effectiveWidth.toFloat() / columnCount).toInt()
        // The tallest cover at base width sets the height from which every template width is
        // derived.
        var baseSuggestedHeight = 0
        for (issue in editions) {
            baseSuggestedHeight = max(
                baseSuggestedHeight,
                floor(
                    (baseSuggestedWidth * issue.coverSize.height.toFloat()) /
                            issue.coverSize.width,
                ).toInt(),
            )
        }

        for (row in 0 until rowCount) {
            var totalItemWidth = 0
            var totalItems = 0
            for (col in 0 until columnCount) {
                if ((row * columnCount) + col >= editions.count()) break
                val issue = editions[(row * columnCount) + col]
                val templateWidth = floor(
                    (baseSuggestedHeight * issue.coverSize.width.toFloat()) / issue.coverSize.height,
                ).toInt()
                totalItemWidth += templateWidth
                totalItems++
            }

            // A partly filled row shares only the width of the slots it fills; with one cover in
            // the 2-column example above this is 972 - 486 = 486.
            val missingSpace = effectiveWidth - (columnCount - totalItems) * baseSuggestedWidth
            for (col in 0 until columnCount) {
                if ((row * columnCount) + col >= editions.count()) break
                val issue = editions[(row * columnCount) + col]
                val standardWidth = floor(
                    (baseSuggestedHeight * issue.coverSize.width.toFloat()) / issue.coverSize.height,
                ).toInt()
                val newWidth =
                    ceil((standardWidth.toFloat() / totalItemWidth.toFloat()) * missingSpace).toInt()
                val newHeight =
                    ceil(newWidth.toFloat() * issue.coverSize.height / issue.coverSize.width).toInt()
                result.add(IntSize(newWidth, newHeight))
            }
        }

        return result
    }

    /**
     * Adds each row's first-cover height plus title height, then twice the spacing between rows,
     * matching how onLayout advances y without the gap after the last row. Example: 3 rows of 687
     * px covers, 63 px titles and 20 px spacing give 3 * 750 + 2 * 40 = 2330.
     */
    private fun calculateTotalHeight(
        rowCount: Int,
        columnCount: Int,
        sizes: List<IntSize>,
        context: Context,
    ): Int {
        val spacing =
            context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt() * 2
        val nameHeight = (23 * context.resources.displayMetrics.density).toInt()
        var height = 0
        for (row in 0 until rowCount) {
            height += sizes[row * columnCount].height + nameHeight
        }
        height += spacing * (rowCount - 1)
        return height
    }
}
