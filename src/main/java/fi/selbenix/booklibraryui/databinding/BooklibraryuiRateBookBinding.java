/*
 * Declares the data-bound holder for the rate book layout, with a rating bar, a spinner and a
 * title view, plus static factories. Every inflate overload ends in
 * ViewDataBinding.inflateInternal with the booklibraryui_rate_book layout id. bind goes through
 * ViewDataBinding.bind, which chooses the implementation for that layout id. The non-deprecated
 * forms pass null as the component.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

/** Utility class to allow databinding for this View */
public abstract class BooklibraryuiRateBookBinding extends ViewDataBinding {
  @NonNull
  public final RatingBar booklibraryuiRateBookRating;
  @NonNull
  public final ProgressBar booklibraryuiRateBookSpinner;
  @NonNull
  public final TextView booklibraryuiRateBookTitle;

  /**
   * localFieldCount is handed to ViewDataBinding to size its observed-field slots. The subclass
   * supplies views it has already located.
   */
  public BooklibraryuiRateBookBinding(Object data, View root, int localFieldCount,
      RatingBar booklibraryuiRateBookRating, ProgressBar booklibraryuiRateBookSpinner,
      TextView booklibraryuiRateBookTitle) {
    super(data, root, localFieldCount);
    this.booklibraryuiRateBookRating = booklibraryuiRateBookRating;
    this.booklibraryuiRateBookSpinner = booklibraryuiRateBookSpinner;
    this.booklibraryuiRateBookTitle = booklibraryuiRateBookTitle;
  }

  @NonNull
  public static BooklibraryuiRateBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  /**
   * @Deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @NonNull
  @Deprecated
  public static BooklibraryuiRateBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot decides whether the inflated tree is added to root; root also supplies the
    // layout parameters.
    return ViewDataBinding.<BooklibraryuiRateBookBinding>inflateInternal(inflater, R.layout.booklibraryui_rate_book, root, attachToRoot, component);
  }

  @NonNull
  public static BooklibraryuiRateBookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null);
  }

  /**
   * @Deprecated use {@link #inflate(LayoutInflater)}
   */
  @NonNull
  @Deprecated
  public static BooklibraryuiRateBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Uses no parent and does not attach, so the caller must place the returned root view.
    return ViewDataBinding.<BooklibraryuiRateBookBinding>inflateInternal(inflater, R.layout.booklibraryui_rate_book, null, false, component);
  }

  @NonNull
  public static BooklibraryuiRateBookBinding bind(@NonNull View view) {
    return bind(view, null);
  }

  /**
   * @Deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static BooklibraryuiRateBookBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast holds only for a view inflated from booklibraryui_rate_book.
    return (BooklibraryuiRateBookBinding)bind(component, view, R.layout.booklibraryui_rate_book);
  }
}
