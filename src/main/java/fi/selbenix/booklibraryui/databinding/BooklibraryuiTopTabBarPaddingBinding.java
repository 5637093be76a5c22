/*
 * Wraps a layout whose only view is a Space used as its root. inflate creates it detached and adds
 * it to the parent by hand when asked, and bind casts the root and stores it for getRoot.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.booklibraryui.R;

public final class BooklibraryuiTopTabBarPaddingBinding implements ViewBinding {
  @NonNull
  private final Space rootView;

  private BooklibraryuiTopTabBarPaddingBinding(@NonNull Space rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Space getRoot() {
    return rootView;
  }

  @NonNull
  public static BooklibraryuiTopTabBarPaddingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BooklibraryuiTopTabBarPaddingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false still lets the inflater build the root's layout parameters
    // from the parent, while the Space stays the returned view; attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.booklibraryui_top_tab_bar_padding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BooklibraryuiTopTabBarPaddingBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any other view type throws ClassCastException at this cast.
    return new BooklibraryuiTopTabBarPaddingBinding((Space) rootView);
  }
}
