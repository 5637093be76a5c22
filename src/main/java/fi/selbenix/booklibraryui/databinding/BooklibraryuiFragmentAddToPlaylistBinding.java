/*
 * Binds the add-to-playlist fragment layout: a LinearLayout root that holds an included custom
 * action bar and a RecyclerView. The inflate overloads inflate the layout and pass its root to
 * bind. bind looks up each required view by id and stops with the resource name of the first one
 * it cannot find.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.booklibraryui.R;

import androidx.viewbinding.ViewBindings;

public final class BooklibraryuiFragmentAddToPlaylistBinding {
  private final LinearLayout rootView;

  /**
   * Binding of the included action bar layout, built by that layout's own bind from the view found
   * by id.
   */
  public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;

  public final RecyclerView booklibraryuiAddToPlaylistRecyclerView;

  private BooklibraryuiFragmentAddToPlaylistBinding(LinearLayout rootView,
      BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar,
      RecyclerView booklibraryuiAddToPlaylistRecyclerView) {
    this.rootView = rootView;
    this.booklibraryCustomActionBar = booklibraryCustomActionBar;
    this.booklibraryuiAddToPlaylistRecyclerView = booklibraryuiAddToPlaylistRecyclerView;
  }

  public LinearLayout getRootView() {
    return rootView;
  }

  public View getRoot() {
    return rootView;
  }

  public static BooklibraryuiFragmentAddToPlaylistBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static BooklibraryuiFragmentAddToPlaylistBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.booklibraryui_fragment_add_to_playlist, parent, false);
    // Attaching happens through addView after inflation, so a true flag needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static BooklibraryuiFragmentAddToPlaylistBinding bind(View rootView) {
    int id;
    // Labelled block: a missing view breaks out while id still holds the id being looked up, so
    // the message names that view; id has to be set before each lookup for this to hold.
    missingId: {
      id = R.id.booklibrary_custom_action_bar;
      View booklibraryCustomActionBar = ViewBindings.findChildViewById(rootView, id);
      if (booklibraryCustomActionBar == null) {
        break missingId;
      }
      BooklibraryuiCustomActionBarBinding binding_booklibraryCustomActionBar = BooklibraryuiCustomActionBarBinding.bind(booklibraryCustomActionBar);

      id = R.id.booklibraryui_add_to_playlist_recycler_view;
      RecyclerView booklibraryuiAddToPlaylistRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (booklibraryuiAddToPlaylistRecyclerView == null) {
        break missingId;
      }

      return new BooklibraryuiFragmentAddToPlaylistBinding((LinearLayout) rootView,
          binding_booklibraryCustomActionBar, booklibraryuiAddToPlaylistRecyclerView);
    }
    // Reached only after a break; getResourceName turns the int id into the full resource name for
    // the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
