/*
 * Declares the typed holder for the spinner dialog layout, exposing its title TextView as a final
 * field that a subclass constructor sets. Each inflate overload ends in
 * ViewDataBinding.inflateInternal with the booklibraryui_spinner_dialog resource id, and each bind
 * overload ends in ViewDataBinding.bind with that id. A null component is used whenever the caller
 * passes none.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiSpinnerDialogBinding extends ViewDataBinding {
  @NonNull
  public final TextView booklibraryuiModalSpinnerTitle;

  /**
   * The Impl passes 2 here: one observable slot for the color provider and one for the font
   * provider.
   */
  public BooklibraryuiSpinnerDialogBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView booklibraryuiModalSpinnerTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.booklibraryuiModalSpinnerTitle = booklibraryuiModalSpinnerTitle;
  }

  @NonNull
  public static BooklibraryuiSpinnerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with a null component to the deprecated overload, which does the inflation.
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  public static BooklibraryuiSpinnerDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the view is inflated detached and the dialog layout's own root becomes this
    // binding's root.
    return inflate(inflater, null);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiSpinnerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<BooklibraryuiSpinnerDialogBinding>inflateInternal(inflater, R.layout.booklibraryui_spinner_dialog, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiSpinnerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<BooklibraryuiSpinnerDialogBinding>inflateInternal(inflater, R.layout.booklibraryui_spinner_dialog, null, false, component);
  }

  public static BooklibraryuiSpinnerDialogBinding bind(@NonNull View view) {
    return bind(view, null);
  }

  @Deprecated
  public static BooklibraryuiSpinnerDialogBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The result is cast to this type, so view should come from booklibraryui_spinner_dialog.
    return (BooklibraryuiSpinnerDialogBinding)bind(component, view, R.layout.booklibraryui_spinner_dialog);
  }
}
