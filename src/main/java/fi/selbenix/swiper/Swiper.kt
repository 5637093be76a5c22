package fi.selbenix.swiper

import android.content.Context
import android.view.View

/** Shows one page at a time out of a data source and reports which page is shown. */
interface Swiper {
    fun reloadData()
    fun setCurrentPageIndex(pageIndex: Int, animated: Boolean)

    interface DataSource {
        fun getContentForPage(pageIndex: Int, context: Context): View
        fun onDidRemovePage(page: View, pageIndex: Int)
        fun getPageCount(): Int
        fun setListener(listener: Listener?)

        /** Told when the pages change. */
        interface Listener {
            fun onDataChanged()
        }
    }

    interface Delegate {
        fun onPageDidAppear(pageIndex: Int)
        fun onPageDidDisappear(pageIndex: Int)
        /** While dragging: [offset] is the share of the way from [fromPageIndex] to [toPageIndex]. */
        fun onPan(offset: Float, fromPageIndex: Int, toPageIndex: Int)
    }
}

/** Decides where ad pages go between the content pages. */
interface AdViewDisplayPolicy {
    /** An ad page follows every this many content pages; 0 shows none. */
    val contentPagesPerAd: Int

    fun adView(context: Context): View
}
