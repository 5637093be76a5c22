/*
 * Binds the scroll indicator layout: an indicator view and its background view, both found by id
 * under a RelativeLayout root. The top scroll bar field is that root itself, so it is never looked
 * up and cannot be missing. bind throws with the id of the first of the two children not found.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MScrollIndicatorViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as a plain View, so any view type with this id is accepted without a cast.
   */
  @NonNull
  public final View mScrollIndicator;

  @NonNull
  public final View mScrollIndicatorBackground;

  @NonNull
  public final RelativeLayout mTopScrollBar;

  private MScrollIndicatorViewBinding(@NonNull RelativeLayout rootView,
      @NonNull View mScrollIndicator, @NonNull View mScrollIndicatorBackground,
      @NonNull RelativeLayout mTopScrollBar) {
    this.rootView = rootView;
    this.mScrollIndicator = mScrollIndicator;
    this.mScrollIndicatorBackground = mScrollIndicatorBackground;
    this.mTopScrollBar = mTopScrollBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MScrollIndicatorViewBinding inflate(@NonNull LayoutInflater inflater) {
    // The bar is inflated detached, so the caller must add getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MScrollIndicatorViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the root's layout params; attaching requires a non-null parent and is
    // done afterwards.
    View root = inflater.inflate(R.layout.m_scroll_indicator_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MScrollIndicatorViewBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks to the throw below, and id names the missing child.
    missingId: {
      id = R.id.m_scroll_indicator;
      View mScrollIndicator = ViewBindings.findChildViewById(rootView, id);
      if (mScrollIndicator == null) {
        break missingId;
      }

      id = R.id.m_scroll_indicator_background;
      View mScrollIndicatorBackground = ViewBindings.findChildViewById(rootView, id);
      if (mScrollIndicatorBackground == null) {
        break missingId;
      }

      // Taken after both lookups by casting the root, so it never triggers the missing-view path;
      // a root that is not a RelativeLayout fails here with ClassCastException.
      RelativeLayout mTopScrollBar = (RelativeLayout) rootView;

      return new MScrollIndicatorViewBinding((RelativeLayout) rootView, mScrollIndicator,
          mScrollIndicatorBackground, mTopScrollBar);
    }
    // Only the two looked-up ids can appear in this message, because the root itself is never
    // searched for.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
