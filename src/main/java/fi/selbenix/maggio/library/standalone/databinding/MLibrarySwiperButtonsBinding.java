/*
 * Binds the m_library_swiper_buttons layout: a CoordinatorLayout root with an app bar, a top bar,
 * sliding tabs, a view pager and an included tab bar section. The included section is not kept as
 * a plain view. bind wraps it in its own MButtonsTabbarContentBinding and stores that object in
 * mTabbarContent. Binding otherwise runs the same ordered null checks as the other layouts and
 * throws on the first missing ID.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;

import androidx.viewbinding.ViewBindings;

public final class MLibrarySwiperButtonsBinding implements ViewBinding {
    private final CoordinatorLayout rootView;

    public final AppBarLayout appbar;
    public final LinearLayout libraryTopBar;
    public final SlidingTabLayout mSlidingTabs;
    /**
     * Holds a nested binding rather than a View; it is built from the view found under
     * m_tabbar_content.
     */
    public final MButtonsTabbarContentBinding mTabbarContent;
    public final CustomViewPager mViewpager;

    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    private MLibrarySwiperButtonsBinding(CoordinatorLayout rootView,
                                         AppBarLayout appbar,
                                         LinearLayout libraryTopBar,
                                         SlidingTabLayout mSlidingTabs,
                                         MButtonsTabbarContentBinding mTabbarContent,
                                         CustomViewPager mViewpager) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.libraryTopBar = libraryTopBar;
        this.mSlidingTabs = mSlidingTabs;
        this.mTabbarContent = mTabbarContent;
        this.mViewpager = mViewpager;
    }

    public static MLibrarySwiperButtonsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The three-argument form lets a container size the root while the caller decides separately
     * whether to attach it.
     */
    public static MLibrarySwiperButtonsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.m_library_swiper_buttons, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static MLibrarySwiperButtonsBinding bind(View rootView) {
        int id = R.id.appbar;
        AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
        if (appbar != null) {
            id = R.id.library_top_bar;
            LinearLayout libraryTopBar = ViewBindings.findChildViewById(rootView, id);
            if (libraryTopBar != null) {
                id = R.id.m_sliding_tabs;
                SlidingTabLayout mSlidingTabs = ViewBindings.findChildViewById(rootView, id);
                if (mSlidingTabs != null) {
                    id = R.id.m_tabbar_content;
                    // Looked up as a plain View because it is the root of an included layout that
                    // gets its own binding next.
                    View mTabbarContent = ViewBindings.findChildViewById(rootView, id);
                    if (mTabbarContent != null) {
                        // Runs before the m_viewpager check, so any exception from binding the
                        // included section surfaces ahead of a missing view pager.
                        MButtonsTabbarContentBinding mTabbarContentBinding = MButtonsTabbarContentBinding.bind(mTabbarContent);
                        id = R.id.m_viewpager;
                        CustomViewPager mViewpager = ViewBindings.findChildViewById(rootView, id);
                        if (mViewpager != null) {
                            // Receives the nested binding, not the raw view found for
                            // m_tabbar_content.
                            return new MLibrarySwiperButtonsBinding((CoordinatorLayout) rootView, appbar, libraryTopBar, mSlidingTabs, mTabbarContentBinding, mViewpager
                            );
                        }
                    }
                }
            }
        }
        // If m_tabbar_content itself is absent, id still holds that ID here and the message names
        // it.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
