/*
 * A drawer-based tab navigator: a toolbar shows the current tab's title, or the app logo on the
 * first tab, next to a menu button that opens a drawer listing the tabs. View references are bound
 * in onFinishInflate, so the other methods expect the layout to be inflated first. setViewPager
 * attaches a listener that updates the title on page changes. setTabTitleProvider builds the
 * TabListManager that fills the drawer and moves the pager when an entry is picked, and setTheme
 * styles the toolbar, title and logo. Tapping the title or the logo forwards to the scroll-to-top
 * listener.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

internal class MenuTabNavigator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : DrawerLayout(context, attrs, defStyleAttr), TabNavigator {
    private lateinit var tabTitleView: TextView
    private lateinit var tabTitleImageView: ImageView
    private lateinit var tabsListView: RecyclerView
    private lateinit var tabListManager: TabListManager
    private lateinit var menuButton: ImageButton
    private lateinit var toolbar: View
    /**
     * appLogo and colorizeAppLogo are read later, by showTitle for page 0 and by setTheme.
     * setAppLogo must come before those calls to have an effect.
     */
    private var appLogo: Drawable? = null
    private var colorizeAppLogo: Boolean = false
    private var tabTitleProvider: TabTitleProvider? = null
    /**
     * Only setViewPager sets this field. The drawer callback, menu button and page-listener
     * forwarding read it when they run, and while it is null they do nothing or use page 0.
     */
    private var viewPager: ViewPager? = null
    private var topScrollListener: TapToScrollToTopListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Each !! throws if the inflated layout lacks that id. The lateinit fields stay unset
        // until this method runs.
        toolbar = findViewById<View>(R.id.library_top_bar)!!
        menuButton = findViewById<ImageButton>(R.id.m_tabs_toc_button)!!
        tabsListView = findViewById<RecyclerView>(R.id.m_tabs_toc_list_view)!!
        tabTitleView = findViewById<TextView>(R.id.m_tab_title_view)!!
        tabTitleImageView = findViewById<ImageView>(R.id.m_tab_title_image_view)!!
        // The listener is read at click time, so it may be set after inflation.
        tabTitleView.setOnClickListener({ topScrollListener?.onTapToScrollToTop() })
        tabTitleImageView.setOnClickListener({ topScrollListener?.onTapToScrollToTop() })

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        tabsListView.layoutManager = layoutManager
    }

    fun setAppLogo(appLogo: Drawable, colorizeAppLogo: Boolean) {
        this.colorizeAppLogo = colorizeAppLogo
        this.appLogo = appLogo
    }

    override fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) {
        // The listener is added to the stored pager. If no pager is stored yet, the listener is
        // dropped, so setViewPager must be called first.
        this.viewPager?.addOnPageChangeListener(onPageChangeListener)
    }

    override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
        this.tabTitleProvider = tabTitleProvider
        val inflater = LayoutInflater.from(context)
        // A fresh TabListManager is built on each call, reusing the same list view. Picking an
        // entry moves the pager with a smooth scroll.
        tabListManager = TabListManager(
            listView = tabsListView,
            drawerLayout = this,
            tabTitleProvider = tabTitleProvider,
            layoutInflater = inflater,
            callback = { index: Int ->
                viewPager?.setCurrentItem(index, true)
            },
        )
        menuButton.setOnClickListener {
            // Passes the current page so the drawer list scrolls to it, or 0 when no pager is set.
            tabListManager.openDrawer(viewPager?.currentItem ?: 0)
        }
        // Refreshes the title for the current page. Before a pager is set, this shows the page 0
        // logo.
        showTitle(viewPager?.currentItem ?: 0)
    }

    override
    fun setTapToScrollToTopListener(listener: TapToScrollToTopListener) {
        topScrollListener = listener
    }

    override
    fun setTheme(theme: TabNavigatorTheme) {
        toolbar.setBackgroundColor(theme.backgroundColor)
        // The menu button takes the indicator color. The title always uses the selected-item
        // style, since it shows only the current tab.
        menuButton.setColorFilter(theme.selectedIndicatorColor)
        tabTitleView.setTextColor(theme.selectedItemTitleStyle.color.colorForCurrentTheme(context))
        tabTitleView.typeface = theme.selectedItemTitleStyle.typeface
        tabTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.selectedItemTitleStyle.textSizeSP)

        // The logo is tinted with the title color only when setAppLogo asked for colorizing;
        // otherwise any earlier tint is cleared.
        if (colorizeAppLogo) {
            tabTitleImageView.setColorFilter(theme.selectedItemTitleStyle.color.colorForCurrentTheme(context))
        } else {
            tabTitleImageView.clearColorFilter()
        }
    }

    override fun setViewPager(viewPager: ViewPager) {
        // The identity check keeps the same pager from getting a second title listener when it is
        // passed in again.
        if (viewPager != this.viewPager) {
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int,
                ) {
                }

                override fun onPageSelected(position: Int) {
                    // Only page selection changes the title; scrolling and scroll-state changes
                    // are ignored.
                    showTitle(position)
                }
            })
            this.viewPager = viewPager
        }
    }

    private fun showTitle(position: Int) {
        // Page 0 shows the app logo image, which is null if no logo was set. Every other page
        // shows text from the provider.
        if (position == 0) {
            tabTitleImageView.visibility = View.VISIBLE
            tabTitleView.visibility = View.GONE
            tabTitleImageView.setImageDrawable(appLogo)
        } else {
            // With no provider yet, pages after 0 leave both views as they were.
            val provider = this.tabTitleProvider ?: return
            tabTitleImageView.visibility = View.GONE
            tabTitleView.visibility = View.VISIBLE
            tabTitleView.text = provider.getTitle(position)
        }
    }
}
