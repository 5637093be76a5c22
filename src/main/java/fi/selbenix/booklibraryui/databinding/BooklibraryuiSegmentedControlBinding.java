/*
 * Wraps the segmented control layout, whose root RadioGroup is itself the segmented control. bind
 * checks for null and casts the root into both fields, so getRoot, getRootRadioGroup and
 * booklibraryuiBaseSegmentedControl all return the same view. inflate inflates without attaching,
 * adds to parent when asked, and then binds.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.R;

/** Utility class to allow databinding for this View */
public final class BooklibraryuiSegmentedControlBinding {
  @NonNull
  public final RadioGroup getRoot() {
    return this.rootView;
  }

  @NonNull
  public static BooklibraryuiSegmentedControlBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null for addView.
    View view = inflater.inflate(R.layout.booklibraryui_segmented_control, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  @NonNull
  public static BooklibraryuiSegmentedControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public RadioGroup getRootRadioGroup() {
    return (RadioGroup) rootView;
  }

  /**
   * Both arguments are the same RadioGroup when built through bind.
   */
  private BooklibraryuiSegmentedControlBinding(@NonNull RadioGroup rootView,
                                               @NonNull RadioGroup booklibraryuiBaseSegmentedControl) {
    this.rootView = rootView;
    this.booklibraryuiBaseSegmentedControl = booklibraryuiBaseSegmentedControl;
  }

  @NonNull
  private final RadioGroup rootView;

  @NonNull
  public final RadioGroup booklibraryuiBaseSegmentedControl;

  @NonNull
  public static BooklibraryuiSegmentedControlBinding bind(@NonNull View rootView) {
    // A null argument fails here with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup happens because the control is the root; a root of any other type throws
    // ClassCastException.
    RadioGroup booklibraryuiBaseSegmentedControl =(RadioGroup) rootView;

    return new BooklibraryuiSegmentedControlBinding((RadioGroup) rootView, booklibraryuiBaseSegmentedControl);
  }
}
