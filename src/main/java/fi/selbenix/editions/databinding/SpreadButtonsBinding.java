/*
 * Binds the spread_buttons layout, a LinearLayout holding a bookmark ImageButton and a share
 * ImageButton, to typed fields. inflate creates the view tree and passes it to bind. bind finds
 * both buttons by ID and returns a holder whose fields never change.
 */
package fi.selbenix.editions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.editions.R;

import androidx.viewbinding.ViewBindings;

public final class SpreadButtonsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton bookmarkButton;

  @NonNull
  public final ImageButton shareButton;

  private SpreadButtonsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton bookmarkButton,
      @NonNull ImageButton shareButton) {
    this.rootView = rootView;
    this.bookmarkButton = bookmarkButton;
    this.shareButton = shareButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpreadButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpreadButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflating, so bind sees the LinearLayout root. A true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.spread_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpreadButtonsBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The bookmark button is checked first, so if both buttons are missing the exception names
      // bookmarkButton.
      id = R.id.bookmarkButton;
      ImageButton bookmarkButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (bookmarkButton == null) {
        break missingId;
      }

      id = R.id.shareButton;
      ImageButton shareButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      // The cast of the root comes last, so it runs only once both buttons were found.
      return new SpreadButtonsBinding((LinearLayout) rootView, bookmarkButton, shareButton);
    }
    // The failing ID is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
