/*
 * Binds the m_library_swiper layout, a CoordinatorLayout root with an app bar, a top bar, a logo
 * image, a sliding tab strip and a custom view pager. Callers either inflate through one of the
 * two inflate methods or hand an already inflated view to bind. Both paths run the same ordered
 * null checks, so a returned instance never has a null field, and a missing child aborts binding
 * with a NullPointerException naming its resource entry.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;

import androidx.viewbinding.ViewBindings;

public final class MLibrarySwiperBinding implements ViewBinding {
    /**
     * Typed as CoordinatorLayout; getRoot returns this same reference, not a fresh lookup.
     */
    private final CoordinatorLayout rootView;

    public final AppBarLayout appbar;
    public final LinearLayout libraryTopBar;
    public final ImageView mAppLogo;
    public final SlidingTabLayout mSlidingTabs;
    public final CustomViewPager mViewpager;

    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    private MLibrarySwiperBinding(CoordinatorLayout rootView,
                                  AppBarLayout appbar,
                                  LinearLayout libraryTopBar,
                                  ImageView mAppLogo,
                                  SlidingTabLayout mSlidingTabs,
                                  CustomViewPager mViewpager) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.libraryTopBar = libraryTopBar;
        this.mAppLogo = mAppLogo;
        this.mSlidingTabs = mSlidingTabs;
        this.mViewpager = mViewpager;
    }

    /**
     * Equivalent to inflate(inflater, null, false): the view is created standalone and the caller
     * must add it to a hierarchy.
     */
    public static MLibrarySwiperBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MLibrarySwiperBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent, when given, is passed only to size the root's layout parameters; attachment
        // happens below.
        View view = inflater.inflate(R.layout.m_library_swiper, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Looks up appbar, library_top_bar, m_app_logo, m_sliding_tabs and m_viewpager in that order;
     * the order decides which ID is reported when several are missing.
     */
    public static MLibrarySwiperBinding bind(View rootView) {
        int id = R.id.appbar;
        AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
        if (appbar != null) {
            id = R.id.library_top_bar;
            LinearLayout libraryTopBar = ViewBindings.findChildViewById(rootView, id);
            if (libraryTopBar != null) {
                id = R.id.m_app_logo;
                ImageView mAppLogo = ViewBindings.findChildViewById(rootView, id);
                if (mAppLogo != null) {
                    id = R.id.m_sliding_tabs;
                    SlidingTabLayout mSlidingTabs = ViewBindings.findChildViewById(rootView, id);
                    if (mSlidingTabs != null) {
                        id = R.id.m_viewpager;
                        CustomViewPager mViewpager = ViewBindings.findChildViewById(rootView, id);
                        if (mViewpager != null) {
                            return new MLibrarySwiperBinding((CoordinatorLayout) rootView, appbar, libraryTopBar, mAppLogo, mSlidingTabs, mViewpager
                            );
                        }
                    }
                }
            }
        }
        // With both m_app_logo and m_viewpager absent, the nested checks stop at the logo, so only
        // m_app_logo appears in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
