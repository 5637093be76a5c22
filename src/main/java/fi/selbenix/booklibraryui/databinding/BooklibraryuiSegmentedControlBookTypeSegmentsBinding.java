/*
 * Declares the typed holder for the segments layout's two radio buttons, exposing them as final
 * fields that a subclass fills in through the constructor. Each inflate overload ends in
 * ViewDataBinding.inflateInternal with the booklibraryui_segmented_control_book_type_segments
 * resource id. Each bind overload ends in ViewDataBinding.bind with the same id. Both pass a null
 * component when the caller gives none.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiSegmentedControlBookTypeSegmentsBinding extends ViewDataBinding {
  @NonNull
  public final RadioButton segmentedControlButtonAllBooks;

  @NonNull
  public final RadioButton segmentedControlButtonAllBooksFiltered;

  /**
   * _localFieldCount is the number of observable slots the base class reserves; the Impl passes 1
   * for its single font provider.
   */
  public BooklibraryuiSegmentedControlBookTypeSegmentsBinding(Object _bindingComponent,
      View _root, int _localFieldCount, RadioButton segmentedControlButtonAllBooks,
      RadioButton segmentedControlButtonAllBooksFiltered) {
    super(_bindingComponent, _root, _localFieldCount);
    this.segmentedControlButtonAllBooks = segmentedControlButtonAllBooks;
    this.segmentedControlButtonAllBooksFiltered = segmentedControlButtonAllBooksFiltered;
  }

  @NonNull
  public static BooklibraryuiSegmentedControlBookTypeSegmentsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with a null component, so the deprecated four-argument overload does the actual
    // inflation.
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  public static BooklibraryuiSegmentedControlBookTypeSegmentsBinding inflate(
      @NonNull LayoutInflater inflater) {
    // No parent and no component are given, so the view is inflated detached and the layout's own
    // root becomes this binding's root.
    return inflate(inflater, null);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiSegmentedControlBookTypeSegmentsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object component) {
    return ViewDataBinding.<BooklibraryuiSegmentedControlBookTypeSegmentsBinding>inflateInternal(inflater, R.layout.booklibraryui_segmented_control_book_type_segments, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiSegmentedControlBookTypeSegmentsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<BooklibraryuiSegmentedControlBookTypeSegmentsBinding>inflateInternal(inflater, R.layout.booklibraryui_segmented_control_book_type_segments, null, false, component);
  }

  public static BooklibraryuiSegmentedControlBookTypeSegmentsBinding bind(@NonNull View view) {
    return bind(view, null);
  }

  @Deprecated
  public static BooklibraryuiSegmentedControlBookTypeSegmentsBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The result is cast to this type, so view should come from the same segments layout resource.
    return (BooklibraryuiSegmentedControlBookTypeSegmentsBinding)bind(component, view, R.layout.booklibraryui_segmented_control_book_type_segments);
  }
}
