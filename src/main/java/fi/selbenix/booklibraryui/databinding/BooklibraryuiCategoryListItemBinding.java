/*
 * Declares the typed view handle for the category list item layout. Five public final fields hold
 * two dividers, an icon, the item text and an arrow. Static factories either inflate that layout
 * or bind a view that is already inflated. Every factory ends in a ViewDataBinding call with
 * R.layout.booklibraryui_category_list_item, which picks the concrete binding class, and the
 * result is cast to this type. How the views receive values is left to the subclass.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiCategoryListItemBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout booklibraryuiCategoryListItemDivider;

  @NonNull
  public final ImageView booklibraryuiCategoryListItemIcon;

  @NonNull
  public final LinearLayout booklibraryuiCategoryListItemTopDivider;

  @NonNull
  public final TextView categoryListItem;

  @NonNull
  public final ImageView categoryListItemArrow;

  /**
   * Only stores the views. The local field count goes on to ViewDataBinding, which sizes its table
   * of observed objects from it; the subclass passes 2, one per provider.
   */
  public BooklibraryuiCategoryListItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout booklibraryuiCategoryListItemDivider,
      ImageView booklibraryuiCategoryListItemIcon, LinearLayout booklibraryuiCategoryListItemTopDivider,
      TextView categoryListItem, ImageView categoryListItemArrow) {
    super(_bindingComponent, _root, _localFieldCount);
    this.booklibraryuiCategoryListItemDivider = booklibraryuiCategoryListItemDivider;
    this.booklibraryuiCategoryListItemIcon = booklibraryuiCategoryListItemIcon;
    this.booklibraryuiCategoryListItemTopDivider = booklibraryuiCategoryListItemTopDivider;
    this.categoryListItem = categoryListItem;
    this.categoryListItemArrow = categoryListItemArrow;
  }

  @NonNull
  public static BooklibraryuiCategoryListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, using the default binding component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static BooklibraryuiCategoryListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // As with LayoutInflater, root only lends layout params unless attachToRoot is true.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiCategoryListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Deprecated overload that does the work for the first inflate overload; the bindingComponent
    // argument is handed on as given.
    return (BooklibraryuiCategoryListItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.booklibraryui_category_list_item, null, false, bindingComponent);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiCategoryListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return (BooklibraryuiCategoryListItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.booklibraryui_category_list_item, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static BooklibraryuiCategoryListItemBinding bind(@NonNull View view) {
    // Expects the root view of an already inflated category list item layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiCategoryListItemBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    // The layout id lets ViewDataBinding choose the binding class; the cast assumes that class
    // extends this one.
    return (BooklibraryuiCategoryListItemBinding) ViewDataBinding.bind(bindingComponent, view, R.layout.booklibraryui_category_list_item);
  }
}
