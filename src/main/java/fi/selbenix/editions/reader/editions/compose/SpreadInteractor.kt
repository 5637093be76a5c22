/*
 * Groups what spread content reads into one value: the edition and its image source, an optional
 * bookmarks gateway, layout and zoom state, and the link and crossword callbacks. As a data class,
 * two instances with equal fields are equal.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider

internal data class SpreadInteractor(
    val bookmarksGateway: BookmarksGateway?,
    val didStartFillingCrossword: (Page) -> Unit,
    val edition: LegacyEdition,
    val imageProvider: EditionsReaderImageProvider,
    val isSelected: Boolean,
    val onLinkClicked: (EditionsLink) -> Unit,
    val transition: LayoutTransition,
    val windowSize: IntSize,
    val zoom: Float
)
