package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.booklibraryui.R;

import androidx.viewbinding.ViewBindings;

/**
 * View binding for booklibraryui_fragment_filter: the included custom action bar and the
 * RecyclerView booklibraryuiFilterList.
 */
public final class  BooklibraryuiFragmentFilterBinding {
  private final LinearLayout rootView;

  public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;

  public final RecyclerView booklibraryuiFilterList;

  public static BooklibraryuiFragmentFilterBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
  }

  /**
   * @param inflater The LayoutInflater used to inflate the binding layout
   * @param parent Optional view to be the parent of the generated hierarchy (if attachToParent is true)
   * @param attachToParent Whether the inflated hierarchy should be attached to the parent view. If false, parent is only used to create the correct subclass of LayoutParams for the root view in the XML
   */
  public static BooklibraryuiFragmentFilterBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and then added by hand, so parent must be non-null when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.booklibraryui_fragment_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  private BooklibraryuiFragmentFilterBinding(LinearLayout rootView,
      BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar,
      RecyclerView booklibraryuiFilterList) {
    this.rootView = rootView;
    this.booklibraryCustomActionBar = booklibraryCustomActionBar;
    this.booklibraryuiFilterList = booklibraryuiFilterList;
  }

  /**
   * Both children are required. id holds the current lookup, so the exception names the first one
   * missing. The root must be a LinearLayout.
   */
  public static BooklibraryuiFragmentFilterBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.booklibrary_custom_action_bar;
      View booklibraryCustomActionBar = ViewBindings.findChildViewById(rootView, id);
      if (booklibraryCustomActionBar == null) {
        break missingId;
      }
      BooklibraryuiCustomActionBarBinding booklibraryCustomActionBarBinding = BooklibraryuiCustomActionBarBinding.bind(booklibraryCustomActionBar);

      id = R.id.booklibraryuiFilterList;
      RecyclerView booklibraryuiFilterList = ViewBindings.findChildViewById(rootView, id);
      if (booklibraryuiFilterList == null) {
        break missingId;
      }

      return new BooklibraryuiFragmentFilterBinding((LinearLayout) rootView,
          booklibraryCustomActionBarBinding, booklibraryuiFilterList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
