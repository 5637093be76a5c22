/*
 * Binds the all-books fragment layout: a LinearLayout root with an included custom action bar, an
 * included segmented control and a RecyclerView for categories. inflate builds the view tree, then
 * bind finds the three children in a fixed order and wraps both includes in their own binding
 * classes. The first child that is not found stops binding with a NullPointerException that names
 * its resource.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.booklibraryui.R;

import androidx.viewbinding.ViewBindings;

public final class BooklibraryuiFragmentAllBooksBinding {
  private final LinearLayout rootView;

  public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;

  /**
   * Binding of the included segmented control, created from the view found under
   * booklibrary_segmented_control.
   */
  public final BooklibraryuiSegmentedControlBinding booklibrarySegmentedControl;

  public final RecyclerView categoryListView;

  private BooklibraryuiFragmentAllBooksBinding(LinearLayout rootView,
      BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar,
      BooklibraryuiSegmentedControlBinding booklibrarySegmentedControl,
      RecyclerView categoryListView) {
    this.rootView = rootView;
    this.booklibraryCustomActionBar = booklibraryCustomActionBar;
    this.booklibrarySegmentedControl = booklibrarySegmentedControl;
    this.categoryListView = categoryListView;
  }

  public LinearLayout getRootView() {
    return rootView;
  }

  public View getRoot() {
    return rootView;
  }

  public static BooklibraryuiFragmentAllBooksBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static BooklibraryuiFragmentAllBooksBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false; addView below attaches the view when asked, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.booklibraryui_fragment_all_books, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static BooklibraryuiFragmentAllBooksBinding bind(View rootView) {
    int id;
    // The lookups run action bar, then segmented control, then category list; if both the action
    // bar and the list are missing, the message names only the action bar, because the block exits
    // at the first null.
    missingId: {
      id = R.id.booklibrary_custom_action_bar;
      View booklibraryCustomActionBar = ViewBindings.findChildViewById(rootView, id);
      if (booklibraryCustomActionBar == null) {
        break missingId;
      }
      BooklibraryuiCustomActionBarBinding binding_booklibraryCustomActionBar = BooklibraryuiCustomActionBarBinding.bind(booklibraryCustomActionBar);

      id = R.id.booklibrary_segmented_control;
      View booklibrarySegmentedControl = ViewBindings.findChildViewById(rootView, id);
      if (booklibrarySegmentedControl == null) {
        break missingId;
      }
      BooklibraryuiSegmentedControlBinding binding_booklibrarySegmentedControl = BooklibraryuiSegmentedControlBinding.bind(booklibrarySegmentedControl);

      id = R.id.categoryListView;
      RecyclerView categoryListView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (categoryListView == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws a ClassCastException if the layout root is of
      // another type.
      return new BooklibraryuiFragmentAllBooksBinding((LinearLayout) rootView,
          binding_booklibraryCustomActionBar, binding_booklibrarySegmentedControl,
          categoryListView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
