/*
 * Holds direct references to the playlist layout's views, with no data binding. inflate inflates
 * booklibraryui_fragment_playlist detached, optionally adds it to the parent and hands the root to
 * bind. bind looks up the action bar include and the RecyclerView by id, and throws a
 * NullPointerException naming the first id it cannot find.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.booklibraryui.R;

import androidx.viewbinding.ViewBindings;

public final class BooklibraryuiFragmentPlaylistBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;

  @NonNull
  public final RecyclerView booklibraryuiPlaylistRecyclerView;

  private BooklibraryuiFragmentPlaylistBinding(@NonNull ConstraintLayout rootView,
      @NonNull BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar,
      @NonNull RecyclerView booklibraryuiPlaylistRecyclerView) {
    this.rootView = rootView;
    this.booklibraryCustomActionBar = booklibraryCustomActionBar;
    this.booklibraryuiPlaylistRecyclerView = booklibraryuiPlaylistRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BooklibraryuiFragmentPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, XML layout parameters are not resolved and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BooklibraryuiFragmentPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the returned view is the layout root rather than
    // parent, which is what bind needs; parent still supplies layout parameters. When
    // attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.booklibraryui_fragment_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BooklibraryuiFragmentPlaylistBinding bind(@NonNull View rootView) {
    // Tracks the id of the first required child view that is missing
    int id;
    // Each lookup writes its id first, so breaking out of this block leaves id naming the view
    // that was missing.
    missingId: {
      id = R.id.booklibrary_custom_action_bar;
      View booklibraryCustomActionBar = ViewBindings.findChildViewById(rootView, id);
      if (booklibraryCustomActionBar == null) {
        break missingId;
      }
      // The action bar is an include, so its root view is wrapped in its own binding.
      BooklibraryuiCustomActionBarBinding binding_booklibraryCustomActionBar = BooklibraryuiCustomActionBarBinding.bind(booklibraryCustomActionBar);

      id = R.id.booklibraryui_playlist_recycler_view;
      RecyclerView booklibraryuiPlaylistRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (booklibraryuiPlaylistRecyclerView == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout.
      return new BooklibraryuiFragmentPlaylistBinding((ConstraintLayout) rootView,
          binding_booklibraryCustomActionBar, booklibraryuiPlaylistRecyclerView);
    }
    // getResourceName returns the full package:type/entry name, so the message identifies the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
