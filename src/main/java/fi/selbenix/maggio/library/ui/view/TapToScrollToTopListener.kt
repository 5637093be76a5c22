package fi.selbenix.maggio.library.ui.view

/**
 * Told when the user taps the selected tab again.
 */
interface TapToScrollToTopListener {
    fun onTapToScrollToTop()
}
