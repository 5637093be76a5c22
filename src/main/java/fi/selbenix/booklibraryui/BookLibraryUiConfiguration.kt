/*
 * UI options a host may pass to showLibraryInView; each is null by default, and a null
 * defaultCoverSize makes covers fall back to 300 by 450.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.common.IntSize

data class BookLibraryUiConfiguration(
    val topLevelTitle: String? = null,
    val libraryFilters: List<Filter>? = null,
    val showBlurredDetailBackground: Boolean? = null,
    val defaultCoverSize: IntSize? = null,
)
