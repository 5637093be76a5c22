/*
 * Gives typed access to the fragment_downloaded_editions layout: a recycler view, an empty-state
 * text view and a nested binding for the delete-items toolbar. Both inflate overloads end in bind,
 * which looks the three children up in a fixed order and throws, naming the first one missing.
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

public final class FragmentDownloadedEditionsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Found under the platform id android.R.id.empty, not an id from this module's R class.
   */
  @NonNull
  public final TextView empty;

  @NonNull
  public final MDeleteItemsToolbarBinding mDeleteItemsToolbar;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentDownloadedEditionsBinding(@NonNull FrameLayout rootView, @NonNull TextView empty,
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

  @NonNull
  public static FragmentDownloadedEditionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDownloadedEditionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only uses parent for layout params; if attachToParent is true, parent must be
    // non-null for addView.
    View root = inflater.inflate(R.layout.fragment_downloaded_editions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDownloadedEditionsBinding bind(@NonNull View rootView) {
    int id;
    // Because id is reassigned before each search, breaking out leaves it on the missing view's
    // id, which the lines after the block turn into a name.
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
      // The toolbar child is wrapped into its own binding, so the field exposes that binding
      // rather than the raw view.
      MDeleteItemsToolbarBinding binding_mDeleteItemsToolbar = MDeleteItemsToolbarBinding.bind(mDeleteItemsToolbar);

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a FrameLayout.
      return new FragmentDownloadedEditionsBinding((FrameLayout) rootView, empty,
          binding_mDeleteItemsToolbar, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
