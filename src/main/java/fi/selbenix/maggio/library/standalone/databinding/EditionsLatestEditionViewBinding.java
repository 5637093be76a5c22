/*
 * Gives typed access to the editions_latest_edition_view layout: the latest edition's cover,
 * title, description, download/read button, a loading frame, an optional divider and a nested
 * binding for the preparing spinner. Both inflate overloads end in bind, the only caller of the
 * private constructor. bind resolves the divider first, then each required view in a fixed order,
 * and throws at the first one that is absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class EditionsLatestEditionViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Null whenever the inflated layout has no divider id; callers must check it before use, unlike
   * every other field here.
   */
  @Nullable
  public final View divider;

  @NonNull
  public final FrameLayout issueLoadingProgress;

  /**
   * A binding wrapped around the spinner child rather than the child itself; the spinner's parts
   * are reached through this object.
   */
  @NonNull
  public final MPreparingSpinnerLayoutBinding issuePreparingSpinner;

  @NonNull
  public final ImageView latestEditionCover;

  @NonNull
  public final TextView latestEditionDescription;

  @NonNull
  public final Button latestEditionDownloadReadButton;

  @NonNull
  public final TextView latestEditionTitle;

  private EditionsLatestEditionViewBinding(@NonNull LinearLayout rootView, @Nullable View divider,
      @NonNull FrameLayout issueLoadingProgress,
      @NonNull MPreparingSpinnerLayoutBinding issuePreparingSpinner,
      @NonNull ImageView latestEditionCover, @NonNull TextView latestEditionDescription,
      @NonNull Button latestEditionDownloadReadButton, @NonNull TextView latestEditionTitle) {
    this.rootView = rootView;
    this.divider = divider;
    this.issueLoadingProgress = issueLoadingProgress;
    this.issuePreparingSpinner = issuePreparingSpinner;
    this.latestEditionCover = latestEditionCover;
    this.latestEditionDescription = latestEditionDescription;
    this.latestEditionDownloadReadButton = latestEditionDownloadReadButton;
    this.latestEditionTitle = latestEditionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditionsLatestEditionViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditionsLatestEditionViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater only derives layout params from parent; the view is
    // added by hand afterwards if requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.editions_latest_edition_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditionsLatestEditionViewBinding bind(@NonNull View rootView) {
    // The divider is optional and may be absent from some layout variants.
    View divider = ViewBindings.findChildViewById(rootView, R.id.divider);

    int id;
    // Each step assigns id before searching; a break leaves id naming the first missing view and
    // skips the remaining lookups.
    missingId: {
      id = R.id.issue_loading_progress;
      FrameLayout issueLoadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (issueLoadingProgress == null) {
        break missingId;
      }

      id = R.id.issue_preparing_spinner;
      View issuePreparingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (issuePreparingSpinner == null) {
        break missingId;
      }
      // The spinner view is wrapped right after its null check, before id moves on, so the nested
      // binding is built from the found child, not from rootView.
      MPreparingSpinnerLayoutBinding binding_issuePreparingSpinner = MPreparingSpinnerLayoutBinding.bind(issuePreparingSpinner);

      id = R.id.latest_edition_cover;
      ImageView latestEditionCover = ViewBindings.findChildViewById(rootView, id);
      if (latestEditionCover == null) {
        break missingId;
      }

      id = R.id.latest_edition_description;
      TextView latestEditionDescription = ViewBindings.findChildViewById(rootView, id);
      if (latestEditionDescription == null) {
        break missingId;
      }

      id = R.id.latest_edition_download_read_button;
      Button latestEditionDownloadReadButton = ViewBindings.findChildViewById(rootView, id);
      if (latestEditionDownloadReadButton == null) {
        break missingId;
      }

      id = R.id.latest_edition_title;
      TextView latestEditionTitle = ViewBindings.findChildViewById(rootView, id);
      if (latestEditionTitle == null) {
        break missingId;
      }

      // Casting to LinearLayout throws ClassCastException if the inflated root is of another type.
      return new EditionsLatestEditionViewBinding((LinearLayout) rootView, divider,
          issueLoadingProgress, binding_issuePreparingSpinner, latestEditionCover,
          latestEditionDescription, latestEditionDownloadReadButton, latestEditionTitle);
    }
    // Reached only by a break, so id holds the id of the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
