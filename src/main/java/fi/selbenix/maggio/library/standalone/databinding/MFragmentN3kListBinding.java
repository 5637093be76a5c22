/*
 * Binds the n3k list fragment layout under a FrameLayout root. It exposes a nested scroll view, a
 * swipe-refresh container, a plain sticky view container, and three TouchInterceptorFrameLayout
 * views for the alternate, content and sticky content areas. The inflate methods feed the new view
 * to bind, which finds the six children by ID in a fixed order. It returns a binding only when all
 * six are present; otherwise the first absent one is named in a thrown NullPointerException.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentN3kListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The cast in bind requires the view under m_alternate_view_container to be a
   * TouchInterceptorFrameLayout or a subclass of it.
   */
  @NonNull
  public final TouchInterceptorFrameLayout mAlternateViewContainer;

  @NonNull
  public final NestedScrollView mN3kContentScrollView;

  @NonNull
  public final TouchInterceptorFrameLayout mN3kContentView;

  @NonNull
  public final SwipeRefreshLayout mNewsListRefreshContainer;

  @NonNull
  public final TouchInterceptorFrameLayout mStickyContentView;

  /**
   * Unlike the three TouchInterceptorFrameLayout fields, this container is cast only to a plain
   * FrameLayout.
   */
  @NonNull
  public final FrameLayout mStickyViewContainer;

  private MFragmentN3kListBinding(@NonNull FrameLayout rootView,
      @NonNull TouchInterceptorFrameLayout mAlternateViewContainer,
      @NonNull NestedScrollView mN3kContentScrollView,
      @NonNull TouchInterceptorFrameLayout mN3kContentView,
      @NonNull SwipeRefreshLayout mNewsListRefreshContainer,
      @NonNull TouchInterceptorFrameLayout mStickyContentView,
      @NonNull FrameLayout mStickyViewContainer) {
    this.rootView = rootView;
    this.mAlternateViewContainer = mAlternateViewContainer;
    this.mN3kContentScrollView = mN3kContentScrollView;
    this.mN3kContentView = mN3kContentView;
    this.mNewsListRefreshContainer = mNewsListRefreshContainer;
    this.mStickyContentView = mStickyContentView;
    this.mStickyViewContainer = mStickyViewContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentN3kListBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: the root comes back unattached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentN3kListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false regardless of the flag; attaching is done by addView below, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.m_fragment_n3k_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentN3kListBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the same order as the constructor arguments, and each one overwrites id first
    // so the failing ID survives the break.
    missingId: {
      id = R.id.m_alternate_view_container;
      TouchInterceptorFrameLayout mAlternateViewContainer =
          (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mAlternateViewContainer == null) {
        break missingId;
      }

      id = R.id.m_n3k_content_scroll_view;
      // findChildViewById searches the whole subtree below the root, so a view nested several
      // levels deep is still found; only the root itself is excluded.
      NestedScrollView mN3kContentScrollView =
          (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (mN3kContentScrollView == null) {
        break missingId;
      }

      id = R.id.m_n3k_content_view;
      TouchInterceptorFrameLayout mN3kContentView =
          (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mN3kContentView == null) {
        break missingId;
      }

      id = R.id.m_news_list_refresh_container;
      SwipeRefreshLayout mNewsListRefreshContainer =
          (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (mNewsListRefreshContainer == null) {
        break missingId;
      }

      id = R.id.m_sticky_content_view;
      TouchInterceptorFrameLayout mStickyContentView =
          (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mStickyContentView == null) {
        break missingId;
      }

      id = R.id.m_sticky_view_container;
      FrameLayout mStickyViewContainer =
          (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mStickyViewContainer == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only here, after all six children have been found.
      return new MFragmentN3kListBinding((FrameLayout) rootView, mAlternateViewContainer,
          mN3kContentScrollView, mN3kContentView, mNewsListRefreshContainer, mStickyContentView,
          mStickyViewContainer);
    }
    // If only m_sticky_view_container is missing, the first five checks pass and the message names
    // that last ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
