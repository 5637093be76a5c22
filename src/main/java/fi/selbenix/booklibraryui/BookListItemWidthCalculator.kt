package fi.selbenix.booklibraryui

import android.view.View
import android.view.ViewTreeObserver
import fi.selbenix.booklibraryui.adapters.BookListAdapter

/**
 * Calculates the list item width. Vertical lists follow the view width and fit two columns,
 * with the item width capped at the big item width.
 */
class BookListItemWidthCalculator(
    private val view: View,
    val listType: BookListAdapter.ListType,
) {
    private val maxWidth =
        view.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_big)
    private val padding =
        view.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_padding_side)
    private var viewWidth = 0

    /**
     * Starts from the big or small dimension. Only vertical lists recompute it on layout.
     */
    var itemWidth: Int = if (listType == BookListAdapter.ListType.VERTICAL) {
        view.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_big)
    } else {
        view.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_small)
    }
        private set

    val itemWidthWithPadding: Int get() = itemWidth + padding * 2

    interface Listener {
        fun onItemSizeChanged()
    }

    var listener: Listener? = null
    private val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        layoutUpdated()
    }

    /**
     * Fits two columns with four paddings, capped at maxWidth. For example, width 1080 and padding
     * 16 give (1080 - 64) / 2 = 508.
     */
    private fun calculateItemWidth(width: Int): Int {
        return ((width - padding * 4) / 2).let {
            if (it > maxWidth) maxWidth else it
        }
    }

    /**
     * viewWidth is stored only once a usable width arrives, so narrower layouts are checked again
     * next time. The listener fires only when the item width actually changes.
     */
    private fun layoutUpdated() {
        val width = view.width
        if (width != viewWidth) {
            // Do not react on the width changes before we get our valid width
            if (width > padding * 2) {
                calculateItemWidth(width).let {
                    if (it != itemWidth) {
                        itemWidth = it
                        listener?.onItemSizeChanged()
                    }
                }

                viewWidth = width
            }
        }
    }

    /**
     * Horizontal lists never register, so their width stays at the small dimension.
     */
    init {
        if (listType == BookListAdapter.ListType.VERTICAL) {
            view.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }

    /** Call forms of [listener] and [itemWidth] used by BookListAdapter. */
    @JvmName("assignListener")
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    @JvmName("currentItemWidth")
    fun getItemWidth(): Int = itemWidth

    fun onDestroy() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
    }
}
