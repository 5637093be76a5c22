/*
 * Abstract binding type for the default action-bar title layout, exposing its back ImageButton and
 * the included title binding as fields set once by the constructor. The static factories mirror
 * those of the plain title binding but pass this layout's resource id to ViewDataBinding's
 * inflateInternal or bind.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class BooklibraryuiActionBarTitleDefaultBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final BooklibraryuiActionBarTitleBinding booklibraryuiActionBarTitle;

  /**
   * Subclasses hand in the views they found; both fields are final and annotated non-null.
   */
  public BooklibraryuiActionBarTitleDefaultBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageButton backButton,
      BooklibraryuiActionBarTitleBinding booklibraryuiActionBarTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backButton = backButton;
    this.booklibraryuiActionBarTitle = booklibraryuiActionBarTitle;
  }

  @NonNull
  public static BooklibraryuiActionBarTitleDefaultBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  public static BooklibraryuiActionBarTitleDefaultBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the caller must place the root.
    return inflate(inflater, null);
  }

  @NonNull
  public static BooklibraryuiActionBarTitleDefaultBinding bind(@NonNull View view) {
    return bind(view, null);
  }

  @Deprecated
  @NonNull
  public static BooklibraryuiActionBarTitleDefaultBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object component) {
    // The view is attached to root only when attachToRoot is true, the usual LayoutInflater
    // meaning.
    return ViewDataBinding.<BooklibraryuiActionBarTitleDefaultBinding>inflateInternal(inflater, fi.selbenix.booklibraryui.R.layout.booklibraryui_action_bar_title_default, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static BooklibraryuiActionBarTitleDefaultBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<BooklibraryuiActionBarTitleDefaultBinding>inflateInternal(inflater, fi.selbenix.booklibraryui.R.layout.booklibraryui_action_bar_title_default, null, false, component);
  }

  @Deprecated
  @NonNull
  public static BooklibraryuiActionBarTitleDefaultBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Looks up the binding for this layout id on an existing view and casts it to this type.
    return (BooklibraryuiActionBarTitleDefaultBinding)bind(component, view, fi.selbenix.booklibraryui.R.layout.booklibraryui_action_bar_title_default);
  }
}
