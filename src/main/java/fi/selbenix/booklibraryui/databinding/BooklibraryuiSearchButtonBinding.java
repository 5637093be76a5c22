/*
 * Declares the data-bound holder for the search button layout, whose only referenced view is an
 * ImageButton. Each inflate overload ends in ViewDataBinding.inflateInternal with the
 * booklibraryui_search_button layout id. bind goes through ViewDataBinding.bind, which selects the
 * implementation for that layout. The non-deprecated forms pass null as the component.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

/** Utility class to allow databinding for this View */
public abstract class BooklibraryuiSearchButtonBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton booklibraryuiSearchButton;

  /**
   * localFieldCount sizes the observed-field slots in ViewDataBinding. The button is passed in
   * already located.
   */
  public BooklibraryuiSearchButtonBinding(Object data, View root, int localFieldCount,
      ImageButton booklibraryuiSearchButton) {
    super(data, root, localFieldCount);
    this.booklibraryuiSearchButton = booklibraryuiSearchButton;
  }

  @NonNull
  public static BooklibraryuiSearchButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  /**
   * @Deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @NonNull
  @Deprecated
  public static BooklibraryuiSearchButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot decides whether the inflated tree is added to root; root also provides the
    // layout parameters.
    return ViewDataBinding.<BooklibraryuiSearchButtonBinding>inflateInternal(inflater, R.layout.booklibraryui_search_button, root, attachToRoot, component);
  }

  @NonNull
  public static BooklibraryuiSearchButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null);
  }

  /**
   * @Deprecated use {@link #inflate(LayoutInflater)}
   */
  @NonNull
  @Deprecated
  public static BooklibraryuiSearchButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching; the caller places the root.
    return ViewDataBinding.<BooklibraryuiSearchButtonBinding>inflateInternal(inflater, R.layout.booklibraryui_search_button, null, false, component);
  }

  @NonNull
  public static BooklibraryuiSearchButtonBinding bind(@NonNull View view) {
    return bind(view, null);
  }

  /**
   * @Deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static BooklibraryuiSearchButtonBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast holds only for a view inflated from booklibraryui_search_button.
    return (BooklibraryuiSearchButtonBinding)bind(component, view, R.layout.booklibraryui_search_button);
  }
}
