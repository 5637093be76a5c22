package fi.selbenix.swiper

import android.content.Context
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Runs a SwiperView over a data source whose entries change while it is shown (the news reader's
 * article sequence), and publishes the page that is shown.
 */
class SwiperViewController(
    context: Context,
    private val dataSource: Swiper.DataSource,
    private val delegate: Swiper.Delegate,
) {
    sealed class Event {
        data class EntriesAdded(val indexes: IntRange) : Event()
        data class EntryRemoved(val index: Int) : Event()
        object StateUpdated : Event()
    }

    private val currentPage = MutableSharedFlow<Int>(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * The index of each page as it appears; a new collector gets the current one.
     */
    val currentPageFlow: SharedFlow<Int> = currentPage

    val swiperView: SwiperView = SwiperView(context, dataSource, object : Swiper.Delegate {
        override fun onPageDidAppear(pageIndex: Int) {
            currentPage.tryEmit(pageIndex)
            delegate.onPageDidAppear(pageIndex)
        }

        override fun onPageDidDisappear(pageIndex: Int) = delegate.onPageDidDisappear(pageIndex)

        override fun onPan(offset: Float, fromPageIndex: Int, toPageIndex: Int) = delegate.onPan(offset, fromPageIndex, toPageIndex)
    })

    init {
        dataSource.setListener(object : Swiper.DataSource.Listener {
            override fun onDataChanged() = swiperView.reloadData()
        })
    }

    /**
     * Only a change of the entries reloads the pages (showing a page may ask for the next batch,
     * so a reload on every event would ask again without end); a removed entry before the shown
     * page keeps the same article in view.
     */
    fun handleEvent(event: Event) {
        if (event is Event.StateUpdated || (event is Event.EntriesAdded && event.indexes.isEmpty())) return
        val shown = swiperView.currentPageIndex
        if (event is Event.EntryRemoved && event.index < shown) {
            swiperView.setCurrentPageIndex(shown - 1, false)
        } else {
            swiperView.reloadData()
        }
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swiperView.swipeEnabled = enabled
    }
}
