/*
 * Binds the m_local_n3k_container layout, a LinearLayout root that holds several parts. These are
 * an included local news toolbar, a local news content frame, a scroll view, a
 * TouchInterceptorFrameLayout and a swipe-refresh container. The toolbar is bound through
 * MLocalNewsToolbarBinding.bind as soon as its root is found, so the toolbar's own checks run in
 * the middle of this one. Any missing view, whether here or inside the toolbar, ends binding with
 * a NullPointerException naming that view's ID.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MLocalN3kContainerBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * Nested binding over the included toolbar; its getRoot is the view found under
     * local_news_toolbar.
     */
    public final MLocalNewsToolbarBinding localNewsToolbar;
    public final FrameLayout mLocalNewsContent;
    public final NestedScrollView mN3kContentScrollView;
    public final TouchInterceptorFrameLayout mN3kContentView;
    public final SwipeRefreshLayout mNewsListRefreshContainer;

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    private MLocalN3kContainerBinding(LinearLayout rootView,
                                      MLocalNewsToolbarBinding localNewsToolbar,
                                      FrameLayout mLocalNewsContent,
                                      NestedScrollView mN3kContentScrollView,
                                      TouchInterceptorFrameLayout mN3kContentView,
                                      SwipeRefreshLayout mNewsListRefreshContainer) {
        this.rootView = rootView;
        this.localNewsToolbar = localNewsToolbar;
        this.mLocalNewsContent = mLocalNewsContent;
        this.mN3kContentScrollView = mN3kContentScrollView;
        this.mN3kContentView = mN3kContentView;
        this.mNewsListRefreshContainer = mNewsListRefreshContainer;
    }

    public static MLocalN3kContainerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflating with attachToRoot false and calling addView afterwards means the parent affects
     * only layout parameters unless attachToParent asks for attachment.
     */
    public static MLocalN3kContainerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.m_local_n3k_container, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static MLocalN3kContainerBinding bind(View rootView) {
        int id = R.id.local_news_toolbar;
        // Found as a plain View; MLocalNewsToolbarBinding.bind then requires it to be a
        // RelativeLayout containing the edit button and title.
        View localNewsToolbar = ViewBindings.findChildViewById(rootView, id);
        if (localNewsToolbar != null) {
            // Throws from inside the toolbar binding if its edit button or title is missing, with
            // the message naming that inner ID rather than any ID from this layout. An include
            // that is not a RelativeLayout fails with ClassCastException.
            MLocalNewsToolbarBinding localNewsToolbarBinding = MLocalNewsToolbarBinding.bind(localNewsToolbar);
            id = R.id.m_local_news_content;
            FrameLayout mLocalNewsContent = ViewBindings.findChildViewById(rootView, id);
            if (mLocalNewsContent != null) {
                id = R.id.m_n3k_content_scroll_view;
                NestedScrollView mN3kContentScrollView = ViewBindings.findChildViewById(rootView, id);
                if (mN3kContentScrollView != null) {
                    id = R.id.m_n3k_content_view;
                    TouchInterceptorFrameLayout mN3kContentView = ViewBindings.findChildViewById(rootView, id);
                    if (mN3kContentView != null) {
                        id = R.id.m_news_list_refresh_container;
                        SwipeRefreshLayout mNewsListRefreshContainer = ViewBindings.findChildViewById(rootView, id);
                        if (mNewsListRefreshContainer != null) {
                            return new MLocalN3kContainerBinding((LinearLayout) rootView, localNewsToolbarBinding, mLocalNewsContent, mN3kContentScrollView, mN3kContentView, mNewsListRefreshContainer
                            );
                        }
                    }
                }
            }
        }
        // Example: if only m_n3k_content_view is absent, the toolbar, content frame and scroll
        // view are found first, and the message names m_n3k_content_view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
