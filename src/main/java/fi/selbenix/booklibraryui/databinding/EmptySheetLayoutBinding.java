/*
 * Declares the typed holder for empty_sheet_layout, which exposes no child views and relies only
 * on the base class's root handling. Each inflate overload ends in ViewDataBinding.inflateInternal
 * and each bind overload in ViewDataBinding.bind. Both use this layout's resource id, with a null
 * component when none is given.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class EmptySheetLayoutBinding extends ViewDataBinding {
  /**
   * With no views to store, the constructor only forwards the component, the root and the
   * observable count; the Impl passes 1 for ColorProvider.
   */
  public EmptySheetLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static EmptySheetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  public static EmptySheetLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the view is inflated detached and the sheet layout's root becomes this
    // binding's root.
    return inflate(inflater, null);
  }

  @NonNull
  @Deprecated
  public static EmptySheetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<EmptySheetLayoutBinding>inflateInternal(inflater, R.layout.empty_sheet_layout, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static EmptySheetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<EmptySheetLayoutBinding>inflateInternal(inflater, R.layout.empty_sheet_layout, null, false, component);
  }

  public static EmptySheetLayoutBinding bind(@NonNull View view) {
    return bind(view, null);
  }

  @Deprecated
  public static EmptySheetLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The result is cast to this type, so view should come from empty_sheet_layout.
    return (EmptySheetLayoutBinding)bind(component, view, R.layout.empty_sheet_layout);
  }
}
