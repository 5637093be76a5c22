/*
 * Abstract binding type for the action-bar title layout. Each static factory ends in
 * ViewDataBinding's inflateInternal or bind with that layout's resource id, and the forms without
 * a component pass null for it.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class BooklibraryuiActionBarTitleBinding extends ViewDataBinding {
  /**
   * _localFieldCount is the number of observed fields the concrete binding tracks.
   */
  public BooklibraryuiActionBarTitleBinding(Object _bindingComponent, View _root,
      int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static BooklibraryuiActionBarTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  public static BooklibraryuiActionBarTitleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller must place the root view
    // itself.
    return inflate(inflater, null);
  }

  @NonNull
  public static BooklibraryuiActionBarTitleBinding bind(@NonNull View view) {
    return bind(view, null);
  }

  @Deprecated
  @NonNull
  public static BooklibraryuiActionBarTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object component) {
    return ViewDataBinding.<BooklibraryuiActionBarTitleBinding>inflateInternal(inflater, fi.selbenix.booklibraryui.R.layout.booklibraryui_action_bar_title, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static BooklibraryuiActionBarTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<BooklibraryuiActionBarTitleBinding>inflateInternal(inflater, fi.selbenix.booklibraryui.R.layout.booklibraryui_action_bar_title, null, false, component);
  }

  @Deprecated
  @NonNull
  public static BooklibraryuiActionBarTitleBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Looks up the binding for this layout id on an already inflated view and casts it to this
    // type.
    return (BooklibraryuiActionBarTitleBinding)bind(component, view, fi.selbenix.booklibraryui.R.layout.booklibraryui_action_bar_title);
  }
}
