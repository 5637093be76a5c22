/*
 * Wraps the book list layout, whose root view is itself the RecyclerView, so getRoot and
 * bookListView return the same object. inflate delegates to bind, which checks for null and casts.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.booklibraryui.R;

public final class BooklibraryuiBookListViewBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView bookListView;

  private BooklibraryuiBookListViewBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView bookListView) {
    this.rootView = rootView;
    this.bookListView = bookListView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static BooklibraryuiBookListViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BooklibraryuiBookListViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and adds the view by hand, because LayoutInflater returns
    // the parent when it attaches; parent must not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.booklibraryui_book_list_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BooklibraryuiBookListViewBinding bind(@NonNull View rootView) {
    // Fails early with the name of the argument instead of a bare NullPointerException from the
    // cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root view is not a RecyclerView.
    RecyclerView bookListView = (RecyclerView) rootView;

    return new BooklibraryuiBookListViewBinding((RecyclerView) rootView, bookListView);
  }
}
