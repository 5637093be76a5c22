/*
 * Declares the typed binding for the loading-error overlay layout and exposes its retry button as
 * a final field set at construction. Each inflate overload ends in ViewDataBinding.inflateInternal
 * with the overlay layout, and each bind overload ends in bind with the same layout, so callers
 * get one binding type whichever entry they use. Each shorter overload fills in DataBindingUtil's
 * default component.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiLoadingErrorOverlayBinding extends ViewDataBinding {
  @NonNull
  public final Button booklibraryuiLoadingErrorOverlayRetryButton;

  /**
   * The retry button arrives already found in the inflated tree, so the field is set before any
   * binding pass runs.
   */
  public BooklibraryuiLoadingErrorOverlayBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button booklibraryuiLoadingErrorOverlayRetryButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.booklibraryuiLoadingErrorOverlayRetryButton = booklibraryuiLoadingErrorOverlayRetryButton;
  }

  @NonNull
  public static BooklibraryuiLoadingErrorOverlayBinding inflate(
      @NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
      final boolean attachToParent) {
    // Delegates with the default component, so callers need not supply one.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiLoadingErrorOverlayBinding inflate(
      @NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
      final boolean attachToParent, @Nullable final Object component) {
    // When attachToParent is true the root is added to parent; when it is false, parent only lends
    // layout parameters and the caller adds the root itself.
    return ViewDataBinding.<BooklibraryuiLoadingErrorOverlayBinding>inflateInternal(inflater, R.layout.booklibraryui_loading_error_overlay, parent, attachToParent, component);
  }

  @NonNull
  public static BooklibraryuiLoadingErrorOverlayBinding inflate(
      @NonNull final LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiLoadingErrorOverlayBinding inflate(
      @NonNull final LayoutInflater inflater, @Nullable final Object component) {
    // Passes a null parent and false, so the root is inflated detached and gets no layout
    // parameters from a parent.
    return ViewDataBinding.<BooklibraryuiLoadingErrorOverlayBinding>inflateInternal(inflater, R.layout.booklibraryui_loading_error_overlay, null, false, component);
  }

  public static BooklibraryuiLoadingErrorOverlayBinding bind(@NonNull final View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BooklibraryuiLoadingErrorOverlayBinding bind(@NonNull final View view,
      @Nullable final Object component) {
    // The cast assumes view is the root of booklibraryui_loading_error_overlay, the layout id
    // passed here.
    return (BooklibraryuiLoadingErrorOverlayBinding)bind(component, view, R.layout.booklibraryui_loading_error_overlay);
  }
}
