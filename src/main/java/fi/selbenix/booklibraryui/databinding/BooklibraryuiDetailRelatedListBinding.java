/*
 * Gives typed access to the two views of the booklibraryui_detail_related_list layout, a
 * RecyclerView and a title TextView. A subclass passes the located views to the constructor. The
 * static factories either inflate the layout or bind to a view that already holds it. The
 * overloads without a component argument pass null as the component to the deprecated overloads,
 * which do the work through inflateInternal and bind.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBinderMapperImpl;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiDetailRelatedListBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView booklibraryuiDetailRelatedItemBookList;

  @NonNull
  public final TextView booklibraryuiDetailRelatedItemTitle;

  public BooklibraryuiDetailRelatedListBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RecyclerView booklibraryuiDetailRelatedItemBookList,
      TextView booklibraryuiDetailRelatedItemTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.booklibraryuiDetailRelatedItemBookList = booklibraryuiDetailRelatedItemBookList;
    this.booklibraryuiDetailRelatedItemTitle = booklibraryuiDetailRelatedItemTitle;
  }

  @NonNull
  public static BooklibraryuiDetailRelatedListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    DataBindingUtil.getDefaultComponent();
    // Unlike the music item binding, the component handed on here is null rather than the default
    // one.
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiDetailRelatedListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id picks which layout is inflated, and the generic call returns the binding
    // created for it.
    return ViewDataBinding.<BooklibraryuiDetailRelatedListBinding>inflateInternal(inflater, R.layout.booklibraryui_detail_related_list, root, attachToRoot, component);
  }

  @NonNull
  public static BooklibraryuiDetailRelatedListBinding inflate(@NonNull LayoutInflater inflater) {
    DataBindingUtil.getDefaultComponent();
    return inflate(inflater, null);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiDetailRelatedListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent and no attachment, the caller adds the returned root view itself.
    return ViewDataBinding.<BooklibraryuiDetailRelatedListBinding>inflateInternal(inflater, R.layout.booklibraryui_detail_related_list, null, false, component);
  }

  public static BooklibraryuiDetailRelatedListBinding bind(@NonNull View view) {
    DataBindingUtil.getDefaultComponent();
    return bind(view, null);
  }

  @Deprecated
  public static BooklibraryuiDetailRelatedListBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes the view was inflated from the related list layout.
    return (BooklibraryuiDetailRelatedListBinding)bind(component, view, R.layout.booklibraryui_detail_related_list);
  }
}
