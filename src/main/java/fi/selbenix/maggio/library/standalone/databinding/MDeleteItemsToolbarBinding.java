/*
 * Wraps the inflated delete-items toolbar layout in an object that holds typed references to its
 * root and six child views, so callers reach them without repeated lookups. Both inflate methods
 * pass the new view to bind. bind resolves each child by resource ID in a fixed order and builds
 * the instance only if every one was found. Otherwise it throws a NullPointerException naming the
 * first missing ID.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MDeleteItemsToolbarBinding implements ViewBinding {
  /**
   * Same object as mDeleteItemsToolbar, because bind passes the root view for both, so getRoot and
   * that field are interchangeable.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout mDeleteItemsToolbar;

  @NonNull
  public final Button mToolbarDeleteItemsButton;

  @NonNull
  public final Button mToolbarDeleteItemsDeleteButton;

  @NonNull
  public final Button mToolbarDeleteItemsDoneButton;

  @NonNull
  public final LinearLayout mToolbarDeleteItemsEditActive;

  @NonNull
  public final LinearLayout mToolbarDeleteItemsEditInactive;

  @NonNull
  public final Button mToolbarDeleteItemsSelectAllButton;

  /**
   * Private, so instances come only from bind, which has already checked that every argument was
   * found and is non-null.
   */
  private MDeleteItemsToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mDeleteItemsToolbar, @NonNull Button mToolbarDeleteItemsButton,
      @NonNull Button mToolbarDeleteItemsDeleteButton,
      @NonNull Button mToolbarDeleteItemsDoneButton,
      @NonNull LinearLayout mToolbarDeleteItemsEditActive,
      @NonNull LinearLayout mToolbarDeleteItemsEditInactive,
      @NonNull Button mToolbarDeleteItemsSelectAllButton) {
    this.rootView = rootView;
    this.mDeleteItemsToolbar = mDeleteItemsToolbar;
    this.mToolbarDeleteItemsButton = mToolbarDeleteItemsButton;
    this.mToolbarDeleteItemsDeleteButton = mToolbarDeleteItemsDeleteButton;
    this.mToolbarDeleteItemsDoneButton = mToolbarDeleteItemsDoneButton;
    this.mToolbarDeleteItemsEditActive = mToolbarDeleteItemsEditActive;
    this.mToolbarDeleteItemsEditInactive = mToolbarDeleteItemsEditInactive;
    this.mToolbarDeleteItemsSelectAllButton = mToolbarDeleteItemsSelectAllButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MDeleteItemsToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the inflated root gets no layout params from a container and is
    // never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MDeleteItemsToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the inflater still uses parent to
    // build layout params while the view is added by hand below; with attachToParent true, parent
    // must be non-null or addView throws.
    View root = inflater.inflate(R.layout.m_delete_items_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MDeleteItemsToolbarBinding bind(@NonNull View rootView) {
    // id is set before each lookup so that after a break it still holds the ID that failed, which
    // the message below names.
    int id;
    missingId: {
      // The root itself is the toolbar, and findChildViewById searches only below the root, so it
      // is cast directly; a root that is not a LinearLayout throws ClassCastException here.
      LinearLayout mDeleteItemsToolbar = (LinearLayout) rootView;

      id = R.id.m_toolbar_delete_items_button;
      Button mToolbarDeleteItemsButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsButton == null) {
        // Breaking out of the labeled block skips the remaining lookups and the constructor and
        // jumps to the throw below.
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_delete_button;
      Button mToolbarDeleteItemsDeleteButton =
          (Button) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsDeleteButton == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_done_button;
      Button mToolbarDeleteItemsDoneButton =
          (Button) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsDoneButton == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_edit_active;
      LinearLayout mToolbarDeleteItemsEditActive =
          (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsEditActive == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_edit_inactive;
      LinearLayout mToolbarDeleteItemsEditInactive =
          (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsEditInactive == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_select_all_button;
      Button mToolbarDeleteItemsSelectAllButton =
          (Button) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsSelectAllButton == null) {
        break missingId;
      }

      return new MDeleteItemsToolbarBinding((LinearLayout) rootView, mDeleteItemsToolbar,
          mToolbarDeleteItemsButton, mToolbarDeleteItemsDeleteButton,
          mToolbarDeleteItemsDoneButton, mToolbarDeleteItemsEditActive,
          mToolbarDeleteItemsEditInactive, mToolbarDeleteItemsSelectAllButton);
    }
    // For example, if the select-all button is absent while the other five exist, id still equals
    // R.id.m_toolbar_delete_items_select_all_button, and the message ends with that ID's resource
    // name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
