/*
 * Declares the typed binding for the spinner overlay layout, which wraps the spinner layout as an
 * include. It exposes no views of its own, only the entry points. The inflate overloads reach
 * inflateInternal with booklibraryui_loading_spinner_overlay, and the bind overloads look up an
 * existing view under the same layout id; each shorter form substitutes DataBindingUtil's default
 * component.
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

public abstract class BooklibraryuiLoadingSpinnerOverlayBinding extends ViewDataBinding {
  /**
   * The subclass passes 1 here, for the single ColorProvider it observes.
   */
  public BooklibraryuiLoadingSpinnerOverlayBinding(Object _bindingComponent, View _root,
      int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static BooklibraryuiLoadingSpinnerOverlayBinding inflate(
      @NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
      final boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiLoadingSpinnerOverlayBinding inflate(
      @NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
      final boolean attachToParent, @Nullable final Object component) {
    // attachToParent decides whether the root joins parent; the binding object is returned either
    // way.
    return ViewDataBinding.<BooklibraryuiLoadingSpinnerOverlayBinding>inflateInternal(inflater, R.layout.booklibraryui_loading_spinner_overlay, parent, attachToParent, component);
  }

  @NonNull
  public static BooklibraryuiLoadingSpinnerOverlayBinding inflate(
      @NonNull final LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiLoadingSpinnerOverlayBinding inflate(
      @NonNull final LayoutInflater inflater, @Nullable final Object component) {
    // Inflates detached, with a null parent and attachToParent false.
    return ViewDataBinding.<BooklibraryuiLoadingSpinnerOverlayBinding>inflateInternal(inflater, R.layout.booklibraryui_loading_spinner_overlay, null, false, component);
  }

  public static BooklibraryuiLoadingSpinnerOverlayBinding bind(@NonNull final View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BooklibraryuiLoadingSpinnerOverlayBinding bind(@NonNull final View view,
      @Nullable final Object component) {
    // The cast relies on view being the root of the spinner overlay layout.
    return (BooklibraryuiLoadingSpinnerOverlayBinding)bind(component, view, R.layout.booklibraryui_loading_spinner_overlay);
  }
}
