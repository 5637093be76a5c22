/*
 * Declares typed references to the views of one filter picker item: two text views, two icons, two
 * divider rows and the root frame. Instances come from inflating the item layout or from binding
 * an existing view. All fields are final and set once by the constructor.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiMediaFilterPickerItemBinding extends ViewDataBinding {
  @NonNull
  public final TextView booklibraryuiFilterItem;

  @NonNull
  public final TextView booklibraryuiFilterItemCount;

  @NonNull
  public final LinearLayout booklibraryuiFilterItemDivider;

  @NonNull
  public final ImageView booklibraryuiFilterItemIcon;

  @NonNull
  public final LinearLayout booklibraryuiFilterItemTopDivider;

  @NonNull
  public final FrameLayout booklibraryuiMediaFilterPickerItem;

  @NonNull
  public final ImageView filterItemArrow;

  /**
   * _localFieldCount goes straight to ViewDataBinding; a subclass passes the number of objects it
   * observes.
   */
  public BooklibraryuiMediaFilterPickerItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView booklibraryuiFilterItem, TextView booklibraryuiFilterItemCount,
      LinearLayout booklibraryuiFilterItemDivider, ImageView booklibraryuiFilterItemIcon,
      LinearLayout booklibraryuiFilterItemTopDivider, FrameLayout booklibraryuiMediaFilterPickerItem,
      ImageView filterItemArrow) {
    super(_bindingComponent, _root, _localFieldCount);
    this.booklibraryuiFilterItem = booklibraryuiFilterItem;
    this.booklibraryuiFilterItemCount = booklibraryuiFilterItemCount;
    this.booklibraryuiFilterItemDivider = booklibraryuiFilterItemDivider;
    this.booklibraryuiFilterItemIcon = booklibraryuiFilterItemIcon;
    this.booklibraryuiFilterItemTopDivider = booklibraryuiFilterItemTopDivider;
    this.booklibraryuiMediaFilterPickerItem = booklibraryuiMediaFilterPickerItem;
    this.filterItemArrow = filterItemArrow;
  }

  /**
   * The non-deprecated overloads delegate with a null binding component.
   */
  @NonNull
  public static BooklibraryuiMediaFilterPickerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiMediaFilterPickerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object component) {
    // inflateInternal inflates the item layout and returns the binding created for it. The cast
    // holds because the layout id is this class's own layout.
    return (BooklibraryuiMediaFilterPickerItemBinding)ViewDataBinding.inflateInternal(inflater, R.layout.booklibraryui_media_filter_picker_item, root, attachToRoot, component);
  }

  @NonNull
  public static BooklibraryuiMediaFilterPickerItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated view is not attached, and the parent's layout params are not
    // applied.
    return inflate(inflater, null);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiMediaFilterPickerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (BooklibraryuiMediaFilterPickerItemBinding)ViewDataBinding.inflateInternal(inflater, R.layout.booklibraryui_media_filter_picker_item, null, false, component);
  }

  public static BooklibraryuiMediaFilterPickerItemBinding bind(@NonNull View view) {
    return bind(view, null);
  }

  @Deprecated
  public static BooklibraryuiMediaFilterPickerItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Wraps an already-inflated view of this layout instead of inflating a new one.
    return (BooklibraryuiMediaFilterPickerItemBinding)bind(component, view, R.layout.booklibraryui_media_filter_picker_item);
  }
}
