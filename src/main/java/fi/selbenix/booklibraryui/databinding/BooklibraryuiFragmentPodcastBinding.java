/*
 * Holds typed references to the views of the podcast fragment layout: a LinearLayout root, three
 * included sub-layouts each wrapped in its own binding, and a RecyclerView. Both inflate overloads
 * inflate the layout without attaching it and then pass the root to bind. bind looks up each child
 * by id, wraps the included ones, and constructs the instance only after all four are found, so
 * the public fields are set once and stay fixed. A missing child makes bind throw rather than
 * return a partly filled object.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.booklibraryui.R;

import androidx.viewbinding.ViewBindings;

public final class BooklibraryuiFragmentPodcastBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;

  @NonNull
  public final BooklibraryuiLoadingSpinnerOverlayBinding booklibraryuiLibraryLoading;

  @NonNull
  public final BooklibraryuiLoadingErrorOverlayBinding booklibraryuiLibraryLoadingError;

  @NonNull
  public final RecyclerView booklibraryuiPodcastRecyclerView;

  /**
   * Private, so instances come only from bind, which has already checked that every argument was
   * found.
   */
  private BooklibraryuiFragmentPodcastBinding(@NonNull LinearLayout rootView,
      @NonNull BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar,
      @NonNull BooklibraryuiLoadingSpinnerOverlayBinding booklibraryuiLibraryLoading,
      @NonNull BooklibraryuiLoadingErrorOverlayBinding booklibraryuiLibraryLoadingError,
      @NonNull RecyclerView booklibraryuiPodcastRecyclerView) {
    this.rootView = rootView;
    this.booklibraryCustomActionBar = booklibraryCustomActionBar;
    this.booklibraryuiLibraryLoading = booklibraryuiLibraryLoading;
    this.booklibraryuiLibraryLoadingError = booklibraryuiLibraryLoadingError;
    this.booklibraryuiPodcastRecyclerView = booklibraryuiPodcastRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that bind received, cast to LinearLayout; this is the view a caller
    // places on screen.
    return rootView;
  }

  @NonNull
  public static BooklibraryuiFragmentPodcastBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root gets no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BooklibraryuiFragmentPodcastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToRoot false makes inflate return the inflated view itself rather than the
    // parent, while a non-null parent still supplies layout params; attaching is then done by hand
    // below.
    View root = inflater.inflate(R.layout.booklibraryui_fragment_podcast, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BooklibraryuiFragmentPodcastBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    // Any break leaves this block, skips the return, and goes to the error path with id still
    // naming the view that was not found.
    missingId: {
      id = R.id.booklibrary_custom_action_bar;
      View booklibraryCustomActionBar = ViewBindings.findChildViewById(rootView, id);
      if (booklibraryCustomActionBar == null) {
        break missingId;
      }
      // The found view is the root of an included layout, so it is wrapped by that layout's own
      // binding class instead of being stored as a plain View.
      BooklibraryuiCustomActionBarBinding binding_booklibraryCustomActionBar = BooklibraryuiCustomActionBarBinding.bind(booklibraryCustomActionBar);

      id = R.id.booklibraryuiLibraryLoading;
      View booklibraryuiLibraryLoading = ViewBindings.findChildViewById(rootView, id);
      if (booklibraryuiLibraryLoading == null) {
        break missingId;
      }
      BooklibraryuiLoadingSpinnerOverlayBinding binding_booklibraryuiLibraryLoading = BooklibraryuiLoadingSpinnerOverlayBinding.bind(booklibraryuiLibraryLoading);

      id = R.id.booklibraryuiLibraryLoadingError;
      View booklibraryuiLibraryLoadingError = ViewBindings.findChildViewById(rootView, id);
      if (booklibraryuiLibraryLoadingError == null) {
        break missingId;
      }
      BooklibraryuiLoadingErrorOverlayBinding binding_booklibraryuiLibraryLoadingError = BooklibraryuiLoadingErrorOverlayBinding.bind(booklibraryuiLibraryLoadingError);

      id = R.id.booklibraryui_podcast_recycler_view;
      // A view with this id that is not a RecyclerView makes the cast throw ClassCastException
      // instead of taking the missing-id path.
      RecyclerView booklibraryuiPodcastRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (booklibraryuiPodcastRecyclerView == null) {
        break missingId;
      }

      // The root is cast as well, so a root of another type also fails with ClassCastException.
      return new BooklibraryuiFragmentPodcastBinding((LinearLayout) rootView,
          binding_booklibraryCustomActionBar, binding_booklibraryuiLibraryLoading,
          binding_booklibraryuiLibraryLoadingError, booklibraryuiPodcastRecyclerView);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry, for
    // example one ending in id/booklibraryuiLibraryLoading when the spinner overlay is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
