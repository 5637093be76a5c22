/*
 * Runs the drawer that lists tabs: it fills a RecyclerView through a TabListAdapter, adds spacing
 * between tab groups and controls when the drawer may be swiped. The drawer starts locked closed,
 * so the user cannot swipe it open, and it opens through openDrawer. The DrawerListener callbacks
 * unlock it when it opens, so it can be swiped shut, and lock it again when it closes. Picking an
 * entry reports the index through callback and then closes the drawer.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View

import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.maggio.library.standalone.R

class TabListManager(
    private val listView: RecyclerView,
    private val drawerLayout: DrawerLayout,
    private val tabTitleProvider: TabTitleProvider,
    layoutInflater: LayoutInflater,
    private val callback: (index: Int) -> Unit,
) : DrawerLayout.DrawerListener {

    private val listAdapter: TabListAdapter

    init {
        // callback runs first, then the drawer closes if it is open.
        listAdapter = TabListAdapter(tabTitleProvider, layoutInflater) {index ->
            callback(index)
            closeDrawer()
        }

        // The decoration is added only when the list has none, so building another manager on the
        // same list view does not stack extra spacing.
        if (listView.itemDecorationCount == 0) {
            listView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    val adapterPosition = parent.getChildAdapterPosition(view)
                    // Groups are compared by identity, and a bottom gap follows the last item of
                    // each group. For count 3 with groups A, A, B: position 0 gets 0, position 1
                    // gets the spacing, and the final position is never assigned, so it keeps its
                    // default offset.
                    if (adapterPosition < tabTitleProvider.count - 1) {
                        val tabGroup = tabTitleProvider.getTabGroup(adapterPosition)
                        if (tabGroup !== tabTitleProvider.getTabGroup(adapterPosition + 1)) {
                            outRect.bottom =
                                parent.context.resources.getDimension(R.dimen.m_list_news_toc_vertical_group_spacing_margin).toInt()
                        } else {
                            outRect.bottom = 0
                        }
                    }
                }
            }
            )
        }

        listView.adapter = listAdapter
        drawerLayout.addDrawerListener(this)
        // The drawer stays locked closed until it is opened from code.
        setAllowSwipe(false)
    }

    private fun closeDrawer() {
        if (drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.closeDrawer(listView)
        }
    }

    private fun setAllowSwipe(allowSlide: Boolean) {
        if (allowSlide) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerClosed(drawerView: View) {
        setAllowSwipe(false)
    }

    override fun onDrawerOpened(drawerView: View) {
        setAllowSwipe(true)
    }

    override fun onDrawerStateChanged(newState: Int) {
    }

    fun openDrawer(currentItem: Int) {
        // Scrolls the list to the current tab so it is in view. The LOCKED_CLOSED mode blocks only
        // the user, so this programmatic open still works.
        listView.scrollToPosition(currentItem)
        if (!drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.openDrawer(listView)
        }
    }
}
