/*
 * Binds the thumbnail_grid_fragment layout, a LinearLayout root, to typed fields for a toolbar,
 * its title TextView, an ImageButton and a GridView. inflate builds the tree from the layout
 * resource and hands it to bind. bind resolves the four children by ID in a fixed order and stops
 * at the first that is absent. The resulting holder's fields are final, and getRoot gives back the
 * root view.
 */
package fi.selbenix.editions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import fi.selbenix.editions.R;

import androidx.viewbinding.ViewBindings;

public final class ThumbnailGridFragmentBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton thumbnailGridTocButton;

  @NonNull
  public final TextView thumbnailGridToolbarTitle;

  @NonNull
  public final GridView thumbnailGridView;

  /**
   * This is the androidx.appcompat Toolbar, so the layout must use that class for the cast in bind
   * to succeed.
   */
  @NonNull
  public final Toolbar toolbar;

  private ThumbnailGridFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton thumbnailGridTocButton, @NonNull TextView thumbnailGridToolbarTitle,
      @NonNull GridView thumbnailGridView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.thumbnailGridTocButton = thumbnailGridTocButton;
    this.thumbnailGridToolbarTitle = thumbnailGridToolbarTitle;
    this.thumbnailGridView = thumbnailGridView;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThumbnailGridFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThumbnailGridFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so that bind always receives it rather than the parent.
    // Passing attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.thumbnail_grid_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThumbnailGridFragmentBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The lookups follow alphabetical order of the ID names. For example, if both the grid view
      // and the toolbar are absent, the exception names thumbnail_grid_view.
      id = R.id.thumbnail_grid_toc_button;
      ImageButton thumbnailGridTocButton =
          (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (thumbnailGridTocButton == null) {
        break missingId;
      }

      id = R.id.thumbnail_grid_toolbar_title;
      TextView thumbnailGridToolbarTitle =
          (TextView) ViewBindings.findChildViewById(rootView, id);
      if (thumbnailGridToolbarTitle == null) {
        break missingId;
      }

      id = R.id.thumbnail_grid_view;
      GridView thumbnailGridView = (GridView) ViewBindings.findChildViewById(rootView, id);
      if (thumbnailGridView == null) {
        break missingId;
      }

      // The common ID R.id.toolbar is searched only beneath this root, so a toolbar with the same
      // ID elsewhere in the window does not count.
      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The LinearLayout cast is reached only after all four children are found.
      return new ThumbnailGridFragmentBinding((LinearLayout) rootView, thumbnailGridTocButton,
          thumbnailGridToolbarTitle, thumbnailGridView, toolbar);
    }
    // The ID left in id belongs to the child that was not found, and its resource name goes into
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
