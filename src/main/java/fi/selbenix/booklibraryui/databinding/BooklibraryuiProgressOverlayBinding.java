/*
 * Inflates or wraps the progress overlay layout and holds its root FrameLayout and its text view.
 * inflate always inflates without attaching, adds the view to parent itself when asked, and then
 * passes it to bind. bind looks up the text view by id and throws, naming the resource, if the
 * view is absent.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.R;

import androidx.viewbinding.ViewBindings;

/** Utility class to allow databinding for this View */
public final class BooklibraryuiProgressOverlayBinding {
  @NonNull
  public final FrameLayout getRoot() {
    return this.rootView;
  }

  @NonNull
  public static BooklibraryuiProgressOverlayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View view = inflater.inflate(R.layout.booklibraryui_progress_overlay, parent, false);
    // When attachToParent is true, parent must be non-null, or addView fails.
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  @NonNull
  public static BooklibraryuiProgressOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Returns the same object as getRoot.
   */
  public FrameLayout getRootFrameLayout() {
    return (FrameLayout) rootView;
  }

  private BooklibraryuiProgressOverlayBinding(@NonNull FrameLayout rootView,
                                              @NonNull TextView booklibraryuiProgressOverlayText) {
    this.rootView = rootView;
    this.booklibraryuiProgressOverlayText = booklibraryuiProgressOverlayText;
  }

  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView booklibraryuiProgressOverlayText;

  @NonNull
  public static BooklibraryuiProgressOverlayBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets a failed lookup break out to the shared error path with id still
    // holding the missing view's id.
    missingId: {
      id = R.id.booklibraryui_progress_overlay_text;
      TextView booklibraryuiProgressOverlayText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (booklibraryuiProgressOverlayText == null) {
        break missingId;
      }

      return new BooklibraryuiProgressOverlayBinding((FrameLayout) rootView, booklibraryuiProgressOverlayText);
    }
    // Turns the numeric id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
