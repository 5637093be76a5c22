package fi.selbenix.maggio.library.ui.view

import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.ScrollableFragment

/**
 * Scrolls the shown page of a tab swiper back to its start.
 */
class LibraryPageScroller(
    private val viewPager: ViewPager,
    private val libraryPageAdapter: LibraryPageAdapter,
) {
    fun scrollCurrentPageToTop() {
        (libraryPageAdapter.getFragmentAt(viewPager.currentItem) as? ScrollableFragment)?.resetScroll()
    }
}
