package fi.selbenix.common.ui.tabbar

/** A tab's root fragment that wants to know when its tab is shown or hidden. */
interface TabVisibility {
    fun onTabVisibilityChanged(visible: Boolean)
}
