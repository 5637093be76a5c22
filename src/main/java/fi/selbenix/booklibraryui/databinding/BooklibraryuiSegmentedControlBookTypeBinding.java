/*
 * Wraps a layout whose root view is itself a RadioGroup, and gives callers that group through both
 * getRoot and the public segmentedControlBookType field. The inflate overloads inflate the view
 * without attaching it, add it to the parent when asked, and pass it to bind, which casts the root
 * and builds the wrapper.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.booklibraryui.R;

public final class BooklibraryuiSegmentedControlBookTypeBinding implements ViewBinding {
  @NonNull
  private final RadioGroup rootView;

  @NonNull
  public final RadioGroup segmentedControlBookType;

  private BooklibraryuiSegmentedControlBookTypeBinding(@NonNull RadioGroup rootView,
      @NonNull RadioGroup segmentedControlBookType) {
    this.rootView = rootView;
    this.segmentedControlBookType = segmentedControlBookType;
  }

  @Override
  @NonNull
  public RadioGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static BooklibraryuiSegmentedControlBookTypeBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BooklibraryuiSegmentedControlBookTypeBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes the inflater return the layout root rather than the
    // parent, so bind receives the RadioGroup; when attachToParent is true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.booklibraryui_segmented_control_book_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BooklibraryuiSegmentedControlBookTypeBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Both fields hold the same object because the root is the group; a root of any other type
    // throws ClassCastException here.
    RadioGroup segmentedControlBookType = (RadioGroup) rootView;

    return new BooklibraryuiSegmentedControlBookTypeBinding((RadioGroup) rootView,
        segmentedControlBookType);
  }
}
