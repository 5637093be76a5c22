/*
 * Looks up the book list screen's three required included layouts under a LinearLayout root and
 * wraps each one in its own binding. inflate attaches the root itself when asked, then hands off
 * to bind. bind throws NullPointerException naming the first missing view id.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fi.selbenix.booklibraryui.R;

import androidx.viewbinding.ViewBindings;

public final class  BooklibraryuiFragmentBookListBinding {
  private final LinearLayout rootView;

  public final BooklibraryuiBookListViewBinding booklibraryBookListView;

  public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;

  public final BooklibraryuiSegmentedControlBookTypeBinding fragmentLibraryBookType;

  /**
   * Uses a null parent and no attaching, so the root gets no parent-specific layout params.
   */
  public static BooklibraryuiFragmentBookListBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
  }

  /**
   * @param inflater The LayoutInflater used to inflate the binding layout
   * @param parent Optional view to be the parent of the generated hierarchy (if attachToParent is true)
   * @param attachToParent Whether the inflated hierarchy should be attached to the parent view. If false, parent is only used to create the correct subclass of LayoutParams for the root view in the XML
   */
  public static BooklibraryuiFragmentBookListBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToParent false, so inflate returns the layout's own
    // root rather than the parent. When attachToParent is true, parent must be non-null for
    // addView.
    View root = inflater.inflate(R.layout.booklibraryui_fragment_book_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  private BooklibraryuiFragmentBookListBinding(LinearLayout rootView,
      BooklibraryuiBookListViewBinding booklibraryBookListView,
      BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar,
      BooklibraryuiSegmentedControlBookTypeBinding fragmentLibraryBookType) {
    this.rootView = rootView;
    this.booklibraryBookListView = booklibraryBookListView;
    this.booklibraryCustomActionBar = booklibraryCustomActionBar;
    this.fragmentLibraryBookType = fragmentLibraryBookType;
  }

  /**
   * Each lookup sets id before searching, so a break leaves id naming the view that failed. Views
   * are checked in this order: list view, action bar, book type control. If only the action bar is
   * missing, the list view is still found and bound, and the exception then names
   * booklibrary_custom_action_bar.
   */
  public static BooklibraryuiFragmentBookListBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.booklibrary_book_list_view;
      View booklibraryBookListView = ViewBindings.findChildViewById(rootView, id);
      if (booklibraryBookListView == null) {
        break missingId;
      }
      BooklibraryuiBookListViewBinding booklibraryBookListViewBinding = BooklibraryuiBookListViewBinding.bind(booklibraryBookListView);

      id = R.id.booklibrary_custom_action_bar;
      View booklibraryCustomActionBar = ViewBindings.findChildViewById(rootView, id);
      if (booklibraryCustomActionBar == null) {
        break missingId;
      }
      BooklibraryuiCustomActionBarBinding booklibraryCustomActionBarBinding = BooklibraryuiCustomActionBarBinding.bind(booklibraryCustomActionBar);

      id = R.id.fragmentLibraryBookType;
      View fragmentLibraryBookType = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLibraryBookType == null) {
        break missingId;
      }
      BooklibraryuiSegmentedControlBookTypeBinding fragmentLibraryBookTypeBinding = BooklibraryuiSegmentedControlBookTypeBinding.bind(fragmentLibraryBookType);

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new BooklibraryuiFragmentBookListBinding((LinearLayout) rootView,
          booklibraryBookListViewBinding, booklibraryCustomActionBarBinding,
          fragmentLibraryBookTypeBinding);
    }
    // Reached only through a break. getResourceName turns the failing id into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
