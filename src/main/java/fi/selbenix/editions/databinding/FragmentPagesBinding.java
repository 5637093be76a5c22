/*
 * Binds the fragment_pages layout, a RelativeLayout holding a SpreadPager and a GridImageButton,
 * to typed fields. inflate builds the view tree and hands it to bind. bind finds both children by
 * ID, casts the root and returns a holder whose fields never change. Code that already has the
 * inflated tree can call bind on its own.
 */
package fi.selbenix.editions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.editions.R;
import fi.selbenix.editions.reader.view.GridImageButton;
import fi.selbenix.editions.reader.view.SpreadPager;

import androidx.viewbinding.ViewBindings;

public final class FragmentPagesBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SpreadPager maggioReaderSpreadsPager;

  @NonNull
  public final GridImageButton showThumbnailGridButton;

  private FragmentPagesBinding(@NonNull RelativeLayout rootView,
      @NonNull SpreadPager maggioReaderSpreadsPager,
      @NonNull GridImageButton showThumbnailGridButton) {
    this.rootView = rootView;
    this.maggioReaderSpreadsPager = maggioReaderSpreadsPager;
    this.showThumbnailGridButton = showThumbnailGridButton;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params that suit it. Attaching happens
    // below, so the layout's root, not the parent, reaches bind.
    View root = inflater.inflate(R.layout.fragment_pages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPagesBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The pager is checked before the button, so if both are absent the exception names
      // maggioReaderSpreadsPager.
      id = R.id.maggioReaderSpreadsPager;
      SpreadPager maggioReaderSpreadsPager =
          (SpreadPager) ViewBindings.findChildViewById(rootView, id);
      if (maggioReaderSpreadsPager == null) {
        break missingId;
      }

      id = R.id.show_thumbnail_grid_button;
      GridImageButton showThumbnailGridButton =
          (GridImageButton) ViewBindings.findChildViewById(rootView, id);
      if (showThumbnailGridButton == null) {
        break missingId;
      }

      // The root is cast only after both children are found. A wrong root type with a missing
      // child therefore reports the missing ID, while one with both children present throws
      // ClassCastException.
      return new FragmentPagesBinding((RelativeLayout) rootView, maggioReaderSpreadsPager,
          showThumbnailGridButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
