/*
 * Supplies a Compose lazy layout with one composable per spread held by the pages state. Each item
 * reads its zoom, the window size and the grid transition from the state's current layout info,
 * builds a shared interactor, and then picks the composable from the spread's variant. Keys are
 * spread ids, so getKey and getIndex convert between list positions and ids.
 * getItemsIndexesInRange lets a caller find which items' layout rects overlap a viewport
 * rectangle.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector

@OptIn(ExperimentalFoundationApi::class)
internal class EditionsReaderPagesItemProvider(
    private val state: EditionsReaderPagesState,
    private val analyticsCollector: AnalyticsCollector,
    private val onLinkClicked: (EditionsLink) -> Unit,
    private val touchConnection: TouchConnection,
    private val edition: LegacyEdition,
    private val bookmarksGateway: BookmarksGateway?,
) : LazyLayoutItemProvider {

    /**
     * The count is read once when the provider is built, so a provider created before the model
     * changes keeps the old count.
     */
    override val itemCount: Int = state.numItems

    @Composable
    override fun Item(index: Int, key: Any) = with(state) {
        val zoom = layoutInfo.value.attributes[index].zoom
        val swiperSize = layoutInfo.value.swiperSize
        val gridTransition = layoutInfo.value.transition
        val spread = spreads[index] as EditionsSpreadModel

        val spreadInteractor = SpreadInteractor(
            bookmarksGateway = bookmarksGateway,
            didStartFillingCrossword = analyticsCollector.didStartFillingCrossword,
            edition = edition,
            imageProvider = state.imageProvider,
            isSelected = spread.contentIds.contains(currentPosition.modelItemId),
            onLinkClicked = onLinkClicked,
            transition = gridTransition,
            windowSize = swiperSize,
            zoom = zoom,
        )

        // Ad spreads get the touch connection and the raw transition instead of the interactor,
        // which is built for them anyway.
        when (spread) {
            is EditionsSpreadModel.Ad -> AdSpread(
                adSpread = spread,
                containerSize = swiperSize,
                touchConnection = touchConnection,
                transition = gridTransition,
            )

            is EditionsSpreadModel.Back -> BackSpread(
                back = spread,
                spreadInteractor = spreadInteractor
            )

            is EditionsSpreadModel.Cover -> CoverSpread(
                cover = spread,
                spreadInteractor = spreadInteractor
            )

            is EditionsSpreadModel.Spread -> SpreadItem(
                spread = spread,
                spreadInteractor = spreadInteractor
            )
        }
    }

    /**
     * The content type is the spread's runtime class, so the layout reuses compositions only
     * between spreads of the same variant.
     */
    override fun getContentType(index: Int): Any = state.spreads[index]::class.java

    /**
     * This is a linear scan over every spread id and gives -1 when the key is absent.
     */
    override fun getIndex(key: Any): Int = state.spreads.map { it.id }.indexOf(key)

    fun getItemsIndexesInRange(rect: Rect): List<Int> =
        state.layoutInfo.value.attributes.mapIndexedNotNull { index, itemAttr ->
            if (!itemAttr.rect.intersects(rect)) return@mapIndexedNotNull null
            index
        }

    override fun getKey(index: Int): Any = state.spreads[index].id
}
