/*
 * Declares the typed view fields of the book-details fragment layout on top of ViewDataBinding.
 * The plain views are the description, review button, containers and scroll view; the rest are
 * bindings for the included action bar, spinner, loading and error overlays and cover header. The
 * static factories do no lookup of their own: they pass this layout id to the data binding
 * library, which creates the binding, and the result is cast to this type. The non-deprecated
 * inflate and bind overloads forward to the deprecated ones with a null component, so every
 * creation path ends in inflateInternal or the library's bind with this layout id.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

/**
 * Abstract: instances come only from the static factories, which return the object the library
 * creates for this layout.
 */
public abstract class BooklibraryuiFragmentBookDetailsBinding extends ViewDataBinding {
  // views
  public final Button bookDetailDescriptionReviewButton;

  public final TextView bookDetailsDescription;

  public final LinearLayout bookDetailsDetailContainer;

  public final LinearLayout bookDetailsRelatedContainer;

  public final BooklibraryuiLoadingSpinnerBinding bookDetailsRelatedSpinner;

  public final LinearLayout bookDetailsSongsContainer;

  public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;

  public final BooklibraryuiLoadingSpinnerOverlayBinding booklibraryuiBookDetailLoading;

  public final BooklibraryuiLoadingErrorOverlayBinding booklibraryuiBookDetailLoadingError;

  public final BooklibraryuiDetailCoverHeaderBinding booklibraryuiDetailCoverHeaderContainer;

  public final ScrollView booklibraryuiDetailScrollView;

  /**
   * Every view arrives already found and cast, so the constructor only stores them;
   * localFieldCount is passed through to ViewDataBinding, which sizes its observed-field slots
   * from it.
   */
  public BooklibraryuiFragmentBookDetailsBinding(Object bindingComponent, View root,
      int localFieldCount, Button bookDetailDescriptionReviewButton,
      TextView bookDetailsDescription, LinearLayout bookDetailsDetailContainer,
      LinearLayout bookDetailsRelatedContainer,
      BooklibraryuiLoadingSpinnerBinding bookDetailsRelatedSpinner,
      LinearLayout bookDetailsSongsContainer,
      BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar,
      BooklibraryuiLoadingSpinnerOverlayBinding booklibraryuiBookDetailLoading,
      BooklibraryuiLoadingErrorOverlayBinding booklibraryuiBookDetailLoadingError,
      BooklibraryuiDetailCoverHeaderBinding booklibraryuiDetailCoverHeaderContainer,
      ScrollView booklibraryuiDetailScrollView) {
    super(bindingComponent, root, localFieldCount);
    this.bookDetailDescriptionReviewButton = bookDetailDescriptionReviewButton;
    this.bookDetailsDescription = bookDetailsDescription;
    this.bookDetailsDetailContainer = bookDetailsDetailContainer;
    this.bookDetailsRelatedContainer = bookDetailsRelatedContainer;
    this.bookDetailsRelatedSpinner = bookDetailsRelatedSpinner;
    this.bookDetailsSongsContainer = bookDetailsSongsContainer;
    this.booklibraryCustomActionBar = booklibraryCustomActionBar;
    this.booklibraryuiBookDetailLoading = booklibraryuiBookDetailLoading;
    this.booklibraryuiBookDetailLoadingError = booklibraryuiBookDetailLoadingError;
    this.booklibraryuiDetailCoverHeaderContainer = booklibraryuiDetailCoverHeaderContainer;
    this.booklibraryuiDetailScrollView = booklibraryuiDetailScrollView;
  }

  public static BooklibraryuiFragmentBookDetailsBinding inflate(LayoutInflater inflater) {
    // Resolves to the two-argument Object overload below, which means no parent, no attach and a
    // null component.
    return inflate(inflater, null);
  }

  public static BooklibraryuiFragmentBookDetailsBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Passes a null component to the four-argument overload.
    return inflate(inflater, root, attachToRoot, null);
  }

  public static BooklibraryuiFragmentBookDetailsBinding bind(View view) {
    // Passes a null component to the deprecated bind, which hands the view and this layout id to
    // ViewDataBinding.bind.
    return bind(view, null);
  }

  @Deprecated
  public static BooklibraryuiFragmentBookDetailsBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // The cast holds because inflateInternal is given this class's own layout id.
    return (BooklibraryuiFragmentBookDetailsBinding) ViewDataBinding.inflateInternal(inflater, R.layout.booklibraryui_fragment_book_details, root, attachToRoot, component);
  }

  @Deprecated
  public static BooklibraryuiFragmentBookDetailsBinding inflate(LayoutInflater inflater,
      Object component) {
    return (BooklibraryuiFragmentBookDetailsBinding) ViewDataBinding.inflateInternal(inflater, R.layout.booklibraryui_fragment_book_details, null, false, component);
  }

  @Deprecated
  public static BooklibraryuiFragmentBookDetailsBinding bind(View view,
      Object component) {
    // This calls the inherited static ViewDataBinding.bind(component, view, layoutId), not this
    // class's bind, because its parameter order differs.
    return (BooklibraryuiFragmentBookDetailsBinding)bind(component, view, R.layout.booklibraryui_fragment_book_details);
  }
}
