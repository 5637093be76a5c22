/*
 * Wraps the inflated logo header layout, whose root is a FrameLayout, and exposes only that root.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fi.selbenix.booklibraryui.R;

public final class BooklibraryuiFeaturedLogoHeaderBinding {
  private final FrameLayout rootView;

  private BooklibraryuiFeaturedLogoHeaderBinding(FrameLayout rootView) {
    this.rootView = rootView;
  }

  public FrameLayout getRootView() {
    return rootView;
  }

  public View getRoot() {
    return rootView;
  }

  public static BooklibraryuiFeaturedLogoHeaderBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static BooklibraryuiFeaturedLogoHeaderBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, then adds the view itself, so the result is the layout's own
    // root; if attachToParent is true and parent is null, addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.booklibraryui_featured_logo_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static BooklibraryuiFeaturedLogoHeaderBinding bind(View rootView) {
    // A null view throws with the message "rootView"; a root that is not a FrameLayout fails the
    // cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new BooklibraryuiFeaturedLogoHeaderBinding((FrameLayout) rootView);
  }
}
