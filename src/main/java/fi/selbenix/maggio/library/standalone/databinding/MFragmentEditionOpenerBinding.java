/*
 * Binds the edition-opener layout under a FrameLayout root: a close text view, a spinner, and a
 * cover view that is itself wrapped in an MRecyclerGridItemIssueBinding. bind resolves the close
 * button, then the cover, then the spinner, and fails with the first missing ID's name. Callers
 * reach the cover's own subviews through the nested binding held in editionOpenerCover rather than
 * through a plain view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentEditionOpenerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView editionOpenerCloseButton;

  /**
   * Holds a nested binding object built from the child found under edition_opener_cover, not the
   * view itself.
   */
  @NonNull
  public final MRecyclerGridItemIssueBinding editionOpenerCover;

  @NonNull
  public final ProgressBar editionOpenerSpinner;

  private MFragmentEditionOpenerBinding(@NonNull FrameLayout rootView,
      @NonNull TextView editionOpenerCloseButton,
      @NonNull MRecyclerGridItemIssueBinding editionOpenerCover,
      @NonNull ProgressBar editionOpenerSpinner) {
    this.rootView = rootView;
    this.editionOpenerCloseButton = editionOpenerCloseButton;
    this.editionOpenerCover = editionOpenerCover;
    this.editionOpenerSpinner = editionOpenerSpinner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentEditionOpenerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentEditionOpenerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that addView below controls attachment; parent must be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.m_fragment_edition_opener, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentEditionOpenerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.edition_opener_close_button;
      TextView editionOpenerCloseButton =
          (TextView) ViewBindings.findChildViewById(rootView, id);
      if (editionOpenerCloseButton == null) {
        break missingId;
      }

      id = R.id.edition_opener_cover;
      // Looked up as a plain View because it is handed straight to the nested binding's bind
      // instead of being stored.
      View editionOpenerCover = ViewBindings.findChildViewById(rootView, id);
      if (editionOpenerCover == null) {
        break missingId;
      }
      // The nested bind runs before the spinner lookup, so any failure it raises surfaces before a
      // missing spinner would be reported.
      MRecyclerGridItemIssueBinding binding_editionOpenerCover = MRecyclerGridItemIssueBinding.bind(editionOpenerCover);

      id = R.id.edition_opener_spinner;
      ProgressBar editionOpenerSpinner =
          (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (editionOpenerSpinner == null) {
        break missingId;
      }

      return new MFragmentEditionOpenerBinding((FrameLayout) rootView, editionOpenerCloseButton,
          binding_editionOpenerCover, editionOpenerSpinner);
    }
    // Reached only through a break, when id names whichever of the three top-level lookups
    // returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
