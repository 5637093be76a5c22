/*
 * Wraps a layout whose root is a single RadioButton, with no other views exposed. inflate creates
 * the view detached and adds it to the parent when asked, and bind casts it and stores it as the
 * root.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.booklibraryui.R;

public final class BooklibraryuiSegmentedControlRadioButtonBinding implements ViewBinding {
  @NonNull
  private final RadioButton rootView;

  private BooklibraryuiSegmentedControlRadioButtonBinding(@NonNull RadioButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RadioButton getRoot() {
    return rootView;
  }

  @NonNull
  public static BooklibraryuiSegmentedControlRadioButtonBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BooklibraryuiSegmentedControlRadioButtonBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added to the parent by hand after a detached inflate, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.booklibraryui_segmented_control_radio_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BooklibraryuiSegmentedControlRadioButtonBinding bind(@NonNull View rootView) {
    // This explicit check makes a null argument fail with a message that names rootView, even
    // though the parameter is marked @NonNull.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a RadioButton throws ClassCastException at this cast.
    return new BooklibraryuiSegmentedControlRadioButtonBinding((RadioButton) rootView);
  }
}
