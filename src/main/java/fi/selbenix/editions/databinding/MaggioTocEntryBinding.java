/*
 * Binds the maggio_toc_entry layout, a LinearLayout holding five TextViews, to typed fields for
 * the author, description, kicker, page number and title labels. Both inflate overloads end in
 * bind, which looks up the five labels by ID and builds the holder only when every one is present.
 * The fields are final and set once, so a binding gives the same label views for its whole life.
 * bind can also wrap a row view that was inflated elsewhere.
 */
package fi.selbenix.editions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.editions.R;

import androidx.viewbinding.ViewBindings;

public final class MaggioTocEntryBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView maggioTocEntryAuthorLabel;

  @NonNull
  public final TextView maggioTocEntryDescriptionLabel;

  @NonNull
  public final TextView maggioTocEntryKickerLabel;

  @NonNull
  public final TextView maggioTocEntryPageNumberLabel;

  @NonNull
  public final TextView maggioTocEntryTitleLabel;

  /**
   * Only bind calls this, and only after every label was found, so none of the fields is ever
   * null.
   */
  private MaggioTocEntryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView maggioTocEntryAuthorLabel,
      @NonNull TextView maggioTocEntryDescriptionLabel, @NonNull TextView maggioTocEntryKickerLabel,
      @NonNull TextView maggioTocEntryPageNumberLabel,
      @NonNull TextView maggioTocEntryTitleLabel) {
    this.rootView = rootView;
    this.maggioTocEntryAuthorLabel = maggioTocEntryAuthorLabel;
    this.maggioTocEntryDescriptionLabel = maggioTocEntryDescriptionLabel;
    this.maggioTocEntryKickerLabel = maggioTocEntryKickerLabel;
    this.maggioTocEntryPageNumberLabel = maggioTocEntryPageNumberLabel;
    this.maggioTocEntryTitleLabel = maggioTocEntryTitleLabel;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MaggioTocEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the row is built detached and without parent-specific layout params. A
    // caller that places it in a list must add it itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MaggioTocEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is kept false here so that bind always receives the row's LinearLayout. With
    // attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.maggio_toc_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MaggioTocEntryBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first missing one is reported by its ID.
    int id;
    // The labels are checked in alphabetical order of their IDs. For example, if both the
    // description and title labels are missing, the check stops at description and the exception
    // names only that ID.
    missingId: {
      id = R.id.maggioTocEntryAuthorLabel;
      TextView maggioTocEntryAuthorLabel =
          (TextView) ViewBindings.findChildViewById(rootView, id);
      if (maggioTocEntryAuthorLabel == null) {
        break missingId;
      }

      id = R.id.maggioTocEntryDescriptionLabel;
      TextView maggioTocEntryDescriptionLabel =
          (TextView) ViewBindings.findChildViewById(rootView, id);
      if (maggioTocEntryDescriptionLabel == null) {
        break missingId;
      }

      id = R.id.maggioTocEntryKickerLabel;
      TextView maggioTocEntryKickerLabel =
          (TextView) ViewBindings.findChildViewById(rootView, id);
      if (maggioTocEntryKickerLabel == null) {
        break missingId;
      }

      id = R.id.maggioTocEntryPageNumberLabel;
      TextView maggioTocEntryPageNumberLabel =
          (TextView) ViewBindings.findChildViewById(rootView, id);
      if (maggioTocEntryPageNumberLabel == null) {
        break missingId;
      }

      id = R.id.maggioTocEntryTitleLabel;
      TextView maggioTocEntryTitleLabel =
          (TextView) ViewBindings.findChildViewById(rootView, id);
      if (maggioTocEntryTitleLabel == null) {
        break missingId;
      }

      // The root is cast after all five labels are found, so a non-LinearLayout root with all
      // labels present throws ClassCastException instead of the missing-view error.
      return new MaggioTocEntryBinding((LinearLayout) rootView, maggioTocEntryAuthorLabel,
          maggioTocEntryDescriptionLabel, maggioTocEntryKickerLabel, maggioTocEntryPageNumberLabel,
          maggioTocEntryTitleLabel);
    }
    // id holds the ID of the label that was not found, because each step sets id before its
    // lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
