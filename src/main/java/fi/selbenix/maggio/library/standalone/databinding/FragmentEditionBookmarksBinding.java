/*
 * Gives typed access to the fragment_edition_bookmarks layout: a recycler view, an empty-state
 * text view and a nested delete-items toolbar binding. inflate always ends in bind, the sole
 * caller of the private constructor, and bind checks the children in order, throwing at the first
 * that is missing.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class FragmentEditionBookmarksBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Resolved through the platform id android.R.id.empty rather than one declared in this module.
   */
  @NonNull
  public final TextView empty;

  @NonNull
  public final MDeleteItemsToolbarBinding mDeleteItemsToolbar;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentEditionBookmarksBinding(@NonNull FrameLayout rootView, @NonNull TextView empty,
      @NonNull MDeleteItemsToolbarBinding mDeleteItemsToolbar,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.empty = empty;
    this.mDeleteItemsToolbar = mDeleteItemsToolbar;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so no layout params come from a container and nothing is
   * attached.
   */
  @NonNull
  public static FragmentEditionBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditionBookmarksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_edition_bookmarks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditionBookmarksBinding bind(@NonNull View rootView) {
    int id;
    // Example: if recycler_view is absent, the first two lookups succeed, id is last set to
    // R.id.recycler_view, the break skips the constructor and the exception names recycler_view.
    missingId: {
      id = android.R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.m_delete_items_toolbar;
      View mDeleteItemsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mDeleteItemsToolbar == null) {
        break missingId;
      }
      // Only the wrapped toolbar binding is kept; the raw toolbar view is not stored in a field of
      // its own.
      MDeleteItemsToolbarBinding binding_mDeleteItemsToolbar = MDeleteItemsToolbarBinding.bind(mDeleteItemsToolbar);

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Casting the root to FrameLayout throws ClassCastException if the layout's root is another
      // type.
      return new FragmentEditionBookmarksBinding((FrameLayout) rootView, empty,
          binding_mDeleteItemsToolbar, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
