/*
 * Lays out a news feed on one background thread and publishes the result. Each load builds a
 * Source key and, when it equals the last run's key, only signals skipLayoutObservable. Otherwise
 * it asks the DriverFactory for a driver, turns the items into positioned rows, moves items to fit
 * loaded banner ad views, caches the output, and publishes the images of article rows followed by
 * the layout output. changeItemHeight queues on the same executor, so it edits the cached output
 * left by earlier queued loads and re-emits it. setNewViewInfo clears the published output when
 * the view info differs from the last source's.
 */
package fi.selbenix.maggio.library.n3k

import android.view.View
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.news.NewsFeedSection
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListIndex
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class FeedStylingController(val driverFactory: DriverFactory) {
    /**
     * Single thread that runs load and changeItemHeight work one task at a time, in submission
     * order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    val imagesObservable: Observable<List<DisplayItem.Image>>
        get() = imagesSubject

    val layoutOutput: SharedFlow<LayoutOutput>
        get() = _layoutOutput

    val skipLayoutObservable: Observable<Unit>
        get() = skipLayoutSubject

    var adStorage: FrontSectionBannerAdStorage? = null

    /**
     * Output of the most recent completed layout; changeItemHeight edits it in place.
     */
    private var layoutOutputCache: LayoutOutput? = null

    /**
     * BehaviorSubject replays the latest image list to each new subscriber, unlike the
     * PublishSubject below.
     */
    private val imagesSubject = BehaviorSubject.create<List<DisplayItem.Image>>()
    private val skipLayoutSubject = PublishSubject.create<Unit>()
    /**
     * No replay and one buffer slot that drops the oldest value, so tryEmit never fails. A slow
     * collector sees only the newest output, and a collector that starts later gets nothing until
     * the next emit.
     */
    private val _layoutOutput = MutableSharedFlow<LayoutOutput>(0, 1, BufferOverflow.DROP_OLDEST)

    private val log = StylingLog()

    /**
     * Key of the last layout run; load compares against it to skip identical runs.
     */
    private var source: Source? = null

    fun load(
        items: List<NewsItem>, feedHash: String, section: NewsFeedSection?,
        spec: LayoutSpecification, assetAccess: AssetAccess, scaleFactor: Double,
        viewInfo: ViewInfo, ignoreEqualsCache: Boolean, logContext: Map<String, Any>? = null,
        userIsSignedInProvider: UserIsSignedInProvider, sdkIntegrations: SDKIntegrations,
    ) {
        // Wraps the nullable section in FeedSectionInfo and delegates to the overload below.
        load(
            items,
            feedHash,
            FeedSectionInfo(section),
            spec,
            assetAccess,
            scaleFactor,
            viewInfo,
            ignoreEqualsCache,
            logContext,
            userIsSignedInProvider,
            sdkIntegrations,
        )
    }

    fun load(
        items: List<NewsItem>, feedHash: String, sectionInfo: FeedSectionInfo,
        spec: LayoutSpecification, assetAccess: AssetAccess, scaleFactor: Double,
        viewInfo: ViewInfo, ignoreEqualsCache: Boolean, logContext: Map<String, Any>? = null,
        userIsSignedInProvider: UserIsSignedInProvider, sdkIntegrations: SDKIntegrations,
    ) {
        Log.debug("Start feed layout")

        // Everything in this block runs on the executor, so load returns before any layout
        // happens.
        executor.execute {
            log.clearContext()
            if (logContext != null) {
                log.addContext(logContext)
            }
            // Saved article ids are part of the key, so saving or unsaving an article forces a
            // relayout even when the hash and view are unchanged. A null current value counts as
            // an empty set.
            val pendingSource = Source(feedHash, viewInfo, driverFactory.savedArticles.currentArticles.value ?: emptySet())
            // ignoreEqualsCache forces a run even when the key matches.
            if (pendingSource == source && !ignoreEqualsCache) {
                Log.debug("Skipping layout because source didn't change")
                skipLayoutSubject.onNext(Unit)
                return@execute
            }
            // Recorded before the driver is made, so a later identical load is skipped even if
            // this run stops at the null-driver check below.
            source = pendingSource

            val driver = driverFactory.makeDriver(
                assetAccess,
                spec,
                log,
                sdkIntegrations,
                sectionInfo,
                scaleFactor,
                userIsSignedInProvider,
                viewInfo,
            )
            // Nothing is emitted on this path; subscribers keep their previous images and output.
            if (driver == null) {
                log.warn("Couldn't create a driver for view", null, mapOf("viewInfo" to viewInfo))
                return@execute
            }
            val processedFeed = driver.process(items, spec)
            // Mutates the frames inside processedFeed.rows before they are wrapped in the output.
            changeItemHeightsWithAds(processedFeed.rows)
            val newLayoutOutput = LayoutOutput(
                driver.accessedStateKeys,
                driver.screenLayouter.backgroundColor?.toColorGroup(),
                processedFeed.rows,
                processedFeed.stickyItem,
            )
            layoutOutputCache = newLayoutOutput

            val allArticles : MutableList<List<PositionedArticle>> = mutableListOf()

            // Rows whose first item is not an article add nothing, even if they contain articles.
            // In article rows, only the article items are kept.
            for (positionedItemRow in processedFeed.rows) {
                // Only rows starting with an article contribute articles
                val newsFeedItems = if (positionedItemRow.firstOrNull() is ListPositionedItem.Article) {
                    positionedItemRow.mapNotNull { item ->
                        when (item) {
                            is ListPositionedItem.Article -> item.positionedArticle
                            is ListPositionedItem.BannerAd -> null
                            is ListPositionedItem.SectionTitle -> null
                            is ListPositionedItem.EmptyVerticalSpace -> null
                        }
                    }
                } else {
                    null
                }
                if (newsFeedItems != null) {
                    allArticles.add(newsFeedItems)
                }
            }

            val allImages = FeedStylingControllerKt.findImages(
                allArticles.flatten()
            )
            // Images are emitted before the layout output for the same run.
            imagesSubject.onNext(allImages)
            _layoutOutput.tryEmit(newLayoutOutput)
        }
    }

    /**
     * Items are visited in flattened row order, and the offset grows as ads grow. Example: an ad
     * frame 100 high whose converted view height plus padding is 130 adds 30, and every item after
     * it, including later ads, moves down 30.
     */
    private fun changeItemHeightsWithAds(positionedItems: List<List<ListPositionedItem>>) {
        // Without ad storage, no frames are changed.
        val adStorage = this.adStorage ?: return
        // Calculate extra offset caused by resized ad items
        var verticalOffset = 0.0

        for (positionedItem in positionedItems.flatten()) {
            when (positionedItem) {
                is ListPositionedItem.Article -> {
                    // moving is used only for its y, so x and height stay as they were.
                    positionedItem.positionedArticle.positionedItem.frame.y = positionedItem.positionedArticle.positionedItem.frame.moving(
                        0.0,
                        verticalOffset
                    ).y
                }
                is ListPositionedItem.SectionTitle -> {
                    positionedItem.title.positionedItem.frame.y = positionedItem.title.positionedItem.frame.moving(
                        0.0,
                        verticalOffset
                    ).y
                }
                is ListPositionedItem.EmptyVerticalSpace -> {
                    positionedItem.emptyVerticalSpace.positionedItem.frame.y = positionedItem.emptyVerticalSpace.positionedItem.frame.moving(
                        0.0,
                        verticalOffset
                    ).y
                }
                is ListPositionedItem.BannerAd -> {
                    val bannerAdItem = positionedItem.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
                    val pItem = positionedItem.bannerAd.positionedItem
                    // The ad is first shifted by growth from earlier ads, then resized.
                    pItem.frame.y = pItem.frame.moving(0.0, verticalOffset).y
                    // An ad with no stored view keeps its frame height and adds no offset.
                    adStorage.get(bannerAdItem.id)?.let { view: View ->
                        val padding = pItem.displayItem.let { (it as? DisplayItem.Styling)?.padding?.height } ?: 0.0
                        val newHeight = Helpers.convertPixelsToDp(view.context, view.height.toFloat()) + padding
                        // The offset can shrink when the ad view is shorter than its frame.
                        verticalOffset += newHeight - pItem.frame.height
                        pItem.frame.height = newHeight
                    }
                }
            }
        }
    }

    /**
     * Runs on the caller's thread rather than the executor, and emits an empty image list and an
     * empty output with no colour or sticky item.
     */
    private fun invalidate() {
        imagesSubject.onNext(listOf())
        _layoutOutput.tryEmit(LayoutOutput(setOf(), null, listOf(), null))
    }

    /**
     * This function is used to update given row's item. Positions of rows below the given row will
     * be shifted.
     *
     * r0 -> c0 c1 c2
     * r1 -> c0 c1 c2  -> change the r1 height means we also change the c0, c1 and c2 height !!
     * r2 -> c0 c1 c2 -> we also need to shift down the r2 items
     *
     * Note that this method mutates the last generated layout output.
     *
     */
    fun changeItemHeight(index: NewsListIndex, newHeight: Double) {
        // Runs on the layout executor, after any pending layout run. It changes the cached output's
        // frames in place and re-emits the same object. Before any layout has completed it does
        // nothing.
        executor.execute {
            val layoutOutput = this.layoutOutputCache ?: return@execute
            var verticalOffset = 0.0
            // Example: resizing the one item in row 1 from 200 to 260 gives an offset of 60, so
            // every item in row 2 and below moves down 60. Rows above are untouched.
            for ((rowIndex, row) in layoutOutput.positionedItems.withIndex()) {
                for (positionedItem in row) {
                    if (rowIndex == index.row) {
                        // Only logs; every item in the row is still resized, and the offset comes
                        // from the last item processed.
                        if (row.count() > 1) {
                            Log.error("This method should only used to increase the height of single item in a row")
                        }
                        verticalOffset = newHeight - positionedItem.positionedItem.frame.height
                        positionedItem.positionedItem.frame.height = newHeight
                    } else if (rowIndex > index.row) {
                        positionedItem.positionedItem.frame.y = positionedItem.positionedItem.frame.y + verticalOffset
                    }
                }
            }
            _layoutOutput.tryEmit(layoutOutput)
        }
    }

    fun setNewViewInfo(viewInfo: ViewInfo) {
        // If no layout has run yet, source is null and any view info triggers invalidate. source
        // itself is not changed here, so the next load with the new view info gets a different key
        // and runs.
        if (source?.viewInfo != viewInfo) {
            invalidate()
        }
    }

    /**
     * Data-class equality over all three fields decides whether load skips a run.
     */
    data class Source(val feedHash: String, val viewInfo: ViewInfo, val savedArticleIds: Set<String>)
}
