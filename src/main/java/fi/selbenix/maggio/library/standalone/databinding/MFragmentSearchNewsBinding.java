/*
 * Wraps the views of the m_fragment_search_news layout so callers reach them through typed final
 * fields instead of repeated lookups. Both inflate overloads end in bind, which looks up six
 * descendant views of the root in a fixed order. It builds the object only if every one of them is
 * present; otherwise it throws, naming the first absent ID. The root must be a LinearLayout
 * because bind casts it, and once built the instance only holds references.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentSearchNewsBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, whose return type narrows the ViewBinding contract
     * to LinearLayout.
     */
    private final LinearLayout rootView;

    public final NestedScrollView mN3kContentScrollView;
    public final TouchInterceptorFrameLayout mN3kContentView;
    public final SwipeRefreshLayout mNewsListRefreshContainer;
    public final Button mSearchCloseButton;
    public final SearchView mSearchNewsSearchView;
    public final LinearLayout mSearchToolbar;

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Private so instances come only from bind, which has already checked that none of the
     * arguments is null.
     */
    private MFragmentSearchNewsBinding(LinearLayout rootView,
                                       NestedScrollView mN3kContentScrollView,
                                       TouchInterceptorFrameLayout mN3kContentView,
                                       SwipeRefreshLayout mNewsListRefreshContainer,
                                       Button mSearchCloseButton,
                                       SearchView mSearchNewsSearchView,
                                       LinearLayout mSearchToolbar) {
        this.rootView = rootView;
        this.mN3kContentScrollView = mN3kContentScrollView;
        this.mN3kContentView = mN3kContentView;
        this.mNewsListRefreshContainer = mNewsListRefreshContainer;
        this.mSearchCloseButton = mSearchCloseButton;
        this.mSearchNewsSearchView = mSearchNewsSearchView;
        this.mSearchToolbar = mSearchToolbar;
    }

    /**
     * Inflates without a parent, so the root gets no layout parameters from a container and is
     * left detached.
     */
    public static MFragmentSearchNewsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MFragmentSearchNewsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passes false even when attaching, so the parent only supplies layout parameters here;
        // attaching is done by the explicit addView below.
        View view = inflater.inflate(R.layout.m_fragment_search_news, parent, false);
        if (attachToParent) {
            // Requires a non-null parent whenever attachToParent is true, otherwise this call
            // fails.
            parent.addView(view);
        }
        return bind(view);
    }

    public static MFragmentSearchNewsBinding bind(View rootView) {
        // id is reassigned before each lookup so that, on failure, it still holds the ID of the
        // view that was not found.
        int id = R.id.m_n3k_content_scroll_view;
        NestedScrollView mN3kContentScrollView = ViewBindings.findChildViewById(rootView, id);
        if (mN3kContentScrollView != null) {
            id = R.id.m_n3k_content_view;
            TouchInterceptorFrameLayout mN3kContentView = ViewBindings.findChildViewById(rootView, id);
            if (mN3kContentView != null) {
                id = R.id.m_news_list_refresh_container;
                SwipeRefreshLayout mNewsListRefreshContainer = ViewBindings.findChildViewById(rootView, id);
                if (mNewsListRefreshContainer != null) {
                    id = R.id.m_search_close_button;
                    Button mSearchCloseButton = ViewBindings.findChildViewById(rootView, id);
                    if (mSearchCloseButton != null) {
                        id = R.id.m_search_news_search_view;
                        SearchView mSearchNewsSearchView = ViewBindings.findChildViewById(rootView, id);
                        if (mSearchNewsSearchView != null) {
                            id = R.id.m_search_toolbar;
                            LinearLayout mSearchToolbar = ViewBindings.findChildViewById(rootView, id);
                            if (mSearchToolbar != null) {
                                return new MFragmentSearchNewsBinding((LinearLayout) rootView, mN3kContentScrollView, mN3kContentView, mNewsListRefreshContainer, mSearchCloseButton, mSearchNewsSearchView, mSearchToolbar
                                );
                            }
                        }
                    }
                }
            }
        }
        // Example: if the close button is absent, the first three lookups succeed and id is left
        // at m_search_close_button. getResourceName then gives the full name in
        // package:id/m_search_close_button form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
