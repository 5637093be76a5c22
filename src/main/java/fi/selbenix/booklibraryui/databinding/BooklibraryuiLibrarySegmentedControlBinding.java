/*
 * Wraps a layout whose root is itself a SegmentedGroup, so no child lookup is needed and both
 * fields refer to that single root view. inflate inflates the layout detached, adds it to the
 * parent if asked, and hands it to bind, which casts it and constructs the instance.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.booklibraryui.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public final class BooklibraryuiLibrarySegmentedControlBinding implements ViewBinding {
  @NonNull
  private final SegmentedGroup rootView;

  @NonNull
  public final SegmentedGroup fragmentLibraryBookType;

  private BooklibraryuiLibrarySegmentedControlBinding(@NonNull SegmentedGroup rootView,
      @NonNull SegmentedGroup fragmentLibraryBookType) {
    this.rootView = rootView;
    this.fragmentLibraryBookType = fragmentLibraryBookType;
  }

  @Override
  @NonNull
  public SegmentedGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static BooklibraryuiLibrarySegmentedControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BooklibraryuiLibrarySegmentedControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the returned view is the group itself; attaching is done
    // by the following addView.
    View root = inflater.inflate(R.layout.booklibraryui_library_segmented_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BooklibraryuiLibrarySegmentedControlBinding bind(@NonNull View rootView) {
    // Fails early with a message naming rootView, before the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The group's id sits on the root, so the same object serves as root and as
    // fragmentLibraryBookType; a root of another type throws ClassCastException.
    SegmentedGroup fragmentLibraryBookType = (SegmentedGroup) rootView;

    return new BooklibraryuiLibrarySegmentedControlBinding((SegmentedGroup) rootView,
        fragmentLibraryBookType);
  }
}
