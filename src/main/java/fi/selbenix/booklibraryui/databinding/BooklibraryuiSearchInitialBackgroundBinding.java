/*
 * Wraps the search initial background layout, whose root is a LinearLayout and whose child views
 * are not referenced. bind only checks for null and casts the root. inflate inflates without
 * attaching, adds the view itself when asked, and then calls bind.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.R;

/** Utility class to allow databinding for this View */
public final class BooklibraryuiSearchInitialBackgroundBinding {
  @NonNull
  public final LinearLayout getRoot() {
    return this.rootView;
  }

  @NonNull
  public static BooklibraryuiSearchInitialBackgroundBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView means a true attachToParent needs a non-null
    // parent.
    View view = inflater.inflate(R.layout.booklibraryui_search_initial_background, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  @NonNull
  public static BooklibraryuiSearchInitialBackgroundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Returns the same object as getRoot.
   */
  public LinearLayout getRootLinearLayout() {
    return (LinearLayout) rootView;
  }

  private BooklibraryuiSearchInitialBackgroundBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public static BooklibraryuiSearchInitialBackgroundBinding bind(@NonNull View rootView) {
    // A null argument fails here with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException.
    return new BooklibraryuiSearchInitialBackgroundBinding((LinearLayout) rootView);
  }
}
