/*
 * Declares the data-binding holder for the three RadioButtons of the segmented-control segments
 * layout, filled by a concrete subclass through the constructor. Each factory ends in
 * ViewDataBinding.inflateInternal or the base bind using the segments layout id. Unlike the search
 * binding, the overloads without a component pass DataBindingUtil.getDefaultComponent() instead of
 * null.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiLibrarySegmentedControlSegmentsBinding extends ViewDataBinding {
  @NonNull
  public final RadioButton segmentedControlButtonAllBooks;

  @NonNull
  public final RadioButton segmentedControlButtonAllBooksFiltered;

  @NonNull
  public final RadioButton segmentedControlButtonDownloaded;

  /**
   * _localFieldCount is the number of observed objects the subclass tracks; the concrete subclass
   * passes 1.
   */
  public BooklibraryuiLibrarySegmentedControlSegmentsBinding(Object _bindingComponent,
      View _root, int _localFieldCount, RadioButton segmentedControlButtonAllBooks,
      RadioButton segmentedControlButtonAllBooksFiltered,
      RadioButton segmentedControlButtonDownloaded) {
    super(_bindingComponent, _root, _localFieldCount);
    this.segmentedControlButtonAllBooks = segmentedControlButtonAllBooks;
    this.segmentedControlButtonAllBooksFiltered = segmentedControlButtonAllBooksFiltered;
    this.segmentedControlButtonDownloaded = segmentedControlButtonDownloaded;
  }

  @NonNull
  public static BooklibraryuiLibrarySegmentedControlSegmentsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // The default binding component is used.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static BooklibraryuiLibrarySegmentedControlSegmentsBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the result is detached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static BooklibraryuiLibrarySegmentedControlSegmentsBinding bind(@NonNull View view) {
    // Finds or creates the binding for a view that is already inflated.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiLibrarySegmentedControlSegmentsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object component) {
    // Inflates the segments layout and returns the binding that the library maps to it.
    return ViewDataBinding.<BooklibraryuiLibrarySegmentedControlSegmentsBinding>inflateInternal(inflater, R.layout.booklibraryui_library_segmented_control_segments, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiLibrarySegmentedControlSegmentsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<BooklibraryuiLibrarySegmentedControlSegmentsBinding>inflateInternal(inflater, R.layout.booklibraryui_library_segmented_control_segments, null, false, component);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiLibrarySegmentedControlSegmentsBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Narrows the base-class bind result to this type.
    return (BooklibraryuiLibrarySegmentedControlSegmentsBinding)bind(component, view, R.layout.booklibraryui_library_segmented_control_segments);
  }
}
