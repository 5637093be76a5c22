/*
 * Binds the m_library_swiper_compact layout, whose root is a MenuTabNavigator that also fills the
 * mTabsMenuDrawer field. Besides the app bar, a Toolbar top bar, a tab title image and text, and
 * the view pager, it exposes a toc button and a toc list RecyclerView. bind checks the descendants
 * in order and takes the drawer from the root itself, so the drawer field and getRoot refer to the
 * same object. As in the other bindings, the first missing ID ends binding with a
 * NullPointerException.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator;

import androidx.viewbinding.ViewBindings;

public final class MLibrarySwiperCompactBinding implements ViewBinding {
    /**
     * Same reference as mTabsMenuDrawer; both are set from the bound root.
     */
    private final MenuTabNavigator rootView;

    public final AppBarLayout appbar;
    public final Toolbar libraryTopBar;
    public final ImageView mTabTitleImageView;
    public final TextView mTabTitleView;
    /**
     * Not looked up among the children: it is the root view cast to MenuTabNavigator.
     */
    public final MenuTabNavigator mTabsMenuDrawer;
    public final ImageButton mTabsTocButton;
    public final RecyclerView mTabsTocListView;
    public final CustomViewPager mViewpager;

    @Override
    public MenuTabNavigator getRoot() {
        return rootView;
    }

    /**
     * Receives the root twice, once as rootView and once as mTabsMenuDrawer, after bind casts it.
     */
    private MLibrarySwiperCompactBinding(MenuTabNavigator rootView,
                                         AppBarLayout appbar,
                                         Toolbar libraryTopBar,
                                         ImageView mTabTitleImageView,
                                         TextView mTabTitleView,
                                         MenuTabNavigator mTabsMenuDrawer,
                                         ImageButton mTabsTocButton,
                                         RecyclerView mTabsTocListView,
                                         CustomViewPager mViewpager) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.libraryTopBar = libraryTopBar;
        this.mTabTitleImageView = mTabTitleImageView;
        this.mTabTitleView = mTabTitleView;
        this.mTabsMenuDrawer = mTabsMenuDrawer;
        this.mTabsTocButton = mTabsTocButton;
        this.mTabsTocListView = mTabsTocListView;
        this.mViewpager = mViewpager;
    }

    public static MLibrarySwiperCompactBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MLibrarySwiperCompactBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.m_library_swiper_compact, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Lookup order is appbar, library_top_bar, the two tab title views, the toc button, the toc
     * list and finally m_viewpager. The drawer step between them does not change id.
     */
    public static MLibrarySwiperCompactBinding bind(View rootView) {
        int id = R.id.appbar;
        AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
        if (appbar != null) {
            id = R.id.library_top_bar;
            Toolbar libraryTopBar = ViewBindings.findChildViewById(rootView, id);
            if (libraryTopBar != null) {
                id = R.id.m_tab_title_image_view;
                ImageView mTabTitleImageView = ViewBindings.findChildViewById(rootView, id);
                if (mTabTitleImageView != null) {
                    id = R.id.m_tab_title_view;
                    TextView mTabTitleView = ViewBindings.findChildViewById(rootView, id);
                    if (mTabTitleView != null) {
                        // No null check is needed here because rootView is already the object in
                        // hand; a root of another type fails with ClassCastException instead.
                        MenuTabNavigator mTabsMenuDrawer = (MenuTabNavigator) rootView;
                        id = R.id.m_tabs_toc_button;
                        ImageButton mTabsTocButton = ViewBindings.findChildViewById(rootView, id);
                        if (mTabsTocButton != null) {
                            id = R.id.m_tabs_toc_list_view;
                            RecyclerView mTabsTocListView = ViewBindings.findChildViewById(rootView, id);
                            if (mTabsTocListView != null) {
                                id = R.id.m_viewpager;
                                CustomViewPager mViewpager = ViewBindings.findChildViewById(rootView, id);
                                if (mViewpager != null) {
                                    // The root is cast a second time for the rootView argument;
                                    // both casts yield the same object.
                                    return new MLibrarySwiperCompactBinding((MenuTabNavigator) rootView, appbar, libraryTopBar, mTabTitleImageView, mTabTitleView, mTabsMenuDrawer, mTabsTocButton, mTabsTocListView, mViewpager
                                    );
                                }
                            }
                        }
                    }
                }
            }
        }
        // If the toc list is missing, the five lookups before it succeed and id holds
        // m_tabs_toc_list_view when the name is resolved.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
