/*
 * Declares the typed binding for the loading spinner layout. The layout has no named views, so the
 * class adds only entry points. Every inflate overload reaches inflateInternal with
 * booklibraryui_loading_spinner, every bind overload attaches to an existing view of that layout,
 * and each shorter form substitutes DataBindingUtil's default component.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiLoadingSpinnerBinding extends ViewDataBinding {
  /**
   * _localFieldCount is the number of observable objects the subclass watches; the spinner's
   * implementation passes 1.
   */
  public BooklibraryuiLoadingSpinnerBinding(Object _bindingComponent, View _root,
      int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static BooklibraryuiLoadingSpinnerBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiLoadingSpinnerBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent,
      @Nullable final Object component) {
    // With attachToParent false, parent only lends layout parameters and the caller adds the root
    // itself.
    return ViewDataBinding.<BooklibraryuiLoadingSpinnerBinding>inflateInternal(inflater, R.layout.booklibraryui_loading_spinner, parent, attachToParent, component);
  }

  @NonNull
  public static BooklibraryuiLoadingSpinnerBinding inflate(
      @NonNull final LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiLoadingSpinnerBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final Object component) {
    // Inflates with no parent, so the root gets no layout parameters from a parent.
    return ViewDataBinding.<BooklibraryuiLoadingSpinnerBinding>inflateInternal(inflater, R.layout.booklibraryui_loading_spinner, null, false, component);
  }

  public static BooklibraryuiLoadingSpinnerBinding bind(@NonNull final View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BooklibraryuiLoadingSpinnerBinding bind(@NonNull final View view,
      @Nullable final Object component) {
    // Casts the binding found for view under this layout id, so view must be that layout's root.
    return (BooklibraryuiLoadingSpinnerBinding)bind(component, view, R.layout.booklibraryui_loading_spinner);
  }
}
