/*
 * Finds the composition screen's views under a LinearLayout root. Three included layouts are
 * wrapped in their own bindings, and the RecyclerView is kept as a plain view. inflate attaches
 * the root itself when asked, then hands off to bind, which fails with a NullPointerException
 * naming the first required view it cannot find.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.booklibraryui.R;

import androidx.viewbinding.ViewBindings;

public final class  BooklibraryuiFragmentCompositionBinding {
  private final LinearLayout rootView;

  public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;

  public final BooklibraryuiLoadingSpinnerOverlayBinding booklibraryuiCompositionLoading;

  public final BooklibraryuiLoadingErrorOverlayBinding booklibraryuiCompositionLoadingError;

  public final RecyclerView booklibraryuiCompositionView;

  /**
   * Uses a null parent and no attaching, so the root gets no parent-specific layout params.
   */
  public static BooklibraryuiFragmentCompositionBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
  }

  /**
   * @param inflater The LayoutInflater used to inflate the binding layout
   * @param parent Optional view to be the parent of the generated hierarchy (if attachToParent is true)
   * @param attachToParent Whether the inflated hierarchy should be attached to the parent view. If false, parent is only used to create the correct subclass of LayoutParams for the root view in the XML
   */
  public static BooklibraryuiFragmentCompositionBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToParent false, so inflate returns the layout's own
    // root rather than the parent. When attachToParent is true, parent must be non-null for the
    // addView call below.
    View root = inflater.inflate(R.layout.booklibraryui_fragment_composition, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  private BooklibraryuiFragmentCompositionBinding(LinearLayout rootView,
      BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar,
      BooklibraryuiLoadingSpinnerOverlayBinding booklibraryuiCompositionLoading,
      BooklibraryuiLoadingErrorOverlayBinding booklibraryuiCompositionLoadingError,
      RecyclerView booklibraryuiCompositionView) {
    this.rootView = rootView;
    this.booklibraryCustomActionBar = booklibraryCustomActionBar;
    this.booklibraryuiCompositionLoading = booklibraryuiCompositionLoading;
    this.booklibraryuiCompositionLoadingError = booklibraryuiCompositionLoadingError;
    this.booklibraryuiCompositionView = booklibraryuiCompositionView;
  }

  /**
   * Lookups run in a fixed order: action bar, loading overlay, error overlay, then the list. Each
   * one assigns id first, so a break leaves id on the view that was missing.
   */
  public static BooklibraryuiFragmentCompositionBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.booklibrary_custom_action_bar;
      View booklibraryCustomActionBar = ViewBindings.findChildViewById(rootView, id);
      if (booklibraryCustomActionBar == null) {
        break missingId;
      }
      BooklibraryuiCustomActionBarBinding booklibraryCustomActionBarBinding = BooklibraryuiCustomActionBarBinding.bind(booklibraryCustomActionBar);

      id = R.id.booklibraryuiCompositionLoading;
      View booklibraryuiCompositionLoading = ViewBindings.findChildViewById(rootView, id);
      if (booklibraryuiCompositionLoading == null) {
        break missingId;
      }
      // The spinner overlay and error overlay are each bound as soon as they are found. Their
      // bindings exist before the list lookup, which may still fail.
      BooklibraryuiLoadingSpinnerOverlayBinding booklibraryuiCompositionLoadingBinding = BooklibraryuiLoadingSpinnerOverlayBinding.bind(booklibraryuiCompositionLoading);

      id = R.id.booklibraryuiCompositionLoadingError;
      View booklibraryuiCompositionLoadingError = ViewBindings.findChildViewById(rootView, id);
      if (booklibraryuiCompositionLoadingError == null) {
        break missingId;
      }
      BooklibraryuiLoadingErrorOverlayBinding booklibraryuiCompositionLoadingErrorBinding = BooklibraryuiLoadingErrorOverlayBinding.bind(booklibraryuiCompositionLoadingError);

      id = R.id.booklibraryuiCompositionView;
      // The found view is assigned straight to RecyclerView and stored without a wrapper binding.
      // A view with this id of another type fails here with ClassCastException.
      RecyclerView booklibraryuiCompositionView = ViewBindings.findChildViewById(rootView, id);
      if (booklibraryuiCompositionView == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new BooklibraryuiFragmentCompositionBinding((LinearLayout) rootView,
          booklibraryCustomActionBarBinding, booklibraryuiCompositionLoadingBinding,
          booklibraryuiCompositionLoadingErrorBinding, booklibraryuiCompositionView);
    }
    // Reached only through a break. For example, if the error overlay is missing, id is still
    // R.id.booklibraryuiCompositionLoadingError, and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
