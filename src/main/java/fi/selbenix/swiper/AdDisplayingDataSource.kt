/*
 * Wraps a content data source and delegate so a swiper sees an ad page after every
 * contentPagesPerAd content pages. Each call from the swiper is mapped back to a content index,
 * and calls for ad pages go to the policy instead of the content. The content data source has to
 * be set before any content page is built. A policy value of 0 or less passes every index through
 * unchanged.
 */
package fi.selbenix.swiper

import android.content.Context
import android.view.View

/**
 * Stands between a swiper and the content's data source and delegate: it adds the ad pages that
 * the policy asks for and maps page indices between the two.
 */
class AdDisplayingDataSource(private val policy: AdViewDisplayPolicy) : Swiper, Swiper.DataSource, Swiper.Delegate {
    private var originDataSource: Swiper.DataSource? = null
    private var originDelegate: Swiper.Delegate? = null
    private var swiper: Swiper? = null
    private var listener: Swiper.DataSource.Listener? = null

    fun setOriginDataSource(dataSource: Swiper.DataSource) {
        originDataSource = dataSource
    }

    fun setOriginDelegate(delegate: Swiper.Delegate) {
        originDelegate = delegate
    }

    fun setSwiper(swiper: Swiper) {
        this.swiper = swiper
    }

    /** The swiper as a view, when it is one. */
    fun getSwiperView(): View? = swiper as? View

    /**
     * The length of one content-plus-ad run: with 3 content pages per ad, pages 3, 7 and 11 are
     * ads.
     */
    private val cycle: Int
        get() = policy.contentPagesPerAd.let { if (it > 0) it + 1 else 0 }

    private fun isAdPage(pageIndex: Int): Boolean = cycle > 0 && (pageIndex + 1) % cycle == 0

    /**
     * Subtracts the ads before the page: page 5 with a cycle of 4 is content 4.
     */
    private fun originIndex(pageIndex: Int): Int = if (cycle > 0) pageIndex - pageIndex / cycle else pageIndex

    /**
     * The inverse of originIndex: content 4 with 3 per ad is page 4 + 1 = 5.
     */
    private fun pageIndex(originIndex: Int): Int =
        policy.contentPagesPerAd.let { if (it > 0) originIndex + originIndex / it else originIndex }

    override fun reloadData() {
        swiper?.reloadData()
        listener?.onDataChanged()
    }

    override fun setCurrentPageIndex(pageIndex: Int, animated: Boolean) {
        // The index is taken as a content index and moved to its page in the swiper.
        swiper?.setCurrentPageIndex(pageIndex(pageIndex), animated)
    }

    override fun getContentForPage(pageIndex: Int, context: Context): View =
        if (isAdPage(pageIndex)) policy.adView(context) else originDataSource!!.getContentForPage(originIndex(pageIndex), context)

    /**
     * Ad views are never handed to the content source, only its own pages.
     */
    override fun onDidRemovePage(page: View, pageIndex: Int) {
        if (!isAdPage(pageIndex)) originDataSource?.onDidRemovePage(page, originIndex(pageIndex))
    }

    override fun getPageCount(): Int {
        val count = originDataSource?.getPageCount() ?: 0
        // An ad follows each full run, the last one included: 6 content pages with 3 per ad give 8
        // pages, and the last of them is an ad.
        return policy.contentPagesPerAd.let { if (it > 0) count + count / it else count }
    }

    override fun setListener(listener: Swiper.DataSource.Listener?) {
        this.listener = listener
    }

    override fun onPageDidAppear(pageIndex: Int) {
        if (!isAdPage(pageIndex)) originDelegate?.onPageDidAppear(originIndex(pageIndex))
    }

    override fun onPageDidDisappear(pageIndex: Int) {
        if (!isAdPage(pageIndex)) originDelegate?.onPageDidDisappear(originIndex(pageIndex))
    }

    override fun onPan(offset: Float, fromPageIndex: Int, toPageIndex: Int) {
        originDelegate?.onPan(offset, originIndex(fromPageIndex), originIndex(toPageIndex))
    }
}
