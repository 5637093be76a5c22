/*
 * Gives typed access to the views of the custom action bar layout. Every static bind and inflate
 * entry point ends in ViewDataBinding.bind or inflateInternal with this layout's id. The result
 * exposes two LinearLayouts and a nested binding for the top tab bar padding. The overloads
 * without a component argument first call DataBindingUtil.getDefaultComponent() and then pass null
 * as the component. Finding the views is left to a subclass, which hands them to the constructor.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.databinding.DataBinderMapperImpl;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

/**
 * Binding for layout R.layout.booklibraryui_custom_action_bar.
 */
public abstract class BooklibraryuiCustomActionBarBinding extends ViewDataBinding {
  /**
   * These fields are final and set only by the constructor, so each reference stays fixed for the
   * life of the binding. The nested padding binding is stored exactly as the subclass passes it,
   * including null.
   */
  public final LinearLayout booklibraryuiCustomActionBar;
  public final LinearLayout booklibraryuiCustomActionBarContainer;
  public final BooklibraryuiTopTabBarPaddingBinding booklibraryuiTopTabBarPadding;

  public static BooklibraryuiCustomActionBarBinding bind(View root) {
    // Touching the mapper makes sure DataBindingUtil is initialised.
    DataBindingUtil.getDefaultComponent();
    return bind(root, null);
  }

  public static BooklibraryuiCustomActionBarBinding inflate(LayoutInflater _inflater, ViewGroup _parent,
      boolean attachToParent) {
    DataBindingUtil.getDefaultComponent();
    return inflate(_inflater, _parent, attachToParent, null);
  }

  @Deprecated
  public static BooklibraryuiCustomActionBarBinding bind(View root, Object _bindingComponent) {
    // The cast assumes the binding created for this layout id is of this class; any other type
    // fails with ClassCastException.
    return (BooklibraryuiCustomActionBarBinding) ViewDataBinding.bind(_bindingComponent, root,
        R.layout.booklibraryui_custom_action_bar);
  }

  @Deprecated
  public static BooklibraryuiCustomActionBarBinding inflate(LayoutInflater _inflater, ViewGroup _parent,
      boolean attachToParent, Object _bindingComponent) {
    return (BooklibraryuiCustomActionBarBinding) ViewDataBinding.inflateInternal(_inflater,
        R.layout.booklibraryui_custom_action_bar, _parent, attachToParent, _bindingComponent);
  }

  /**
   * With no parent, the inflated root is created detached, and no parent supplies layout params
   * for it.
   */
  public static BooklibraryuiCustomActionBarBinding inflate(LayoutInflater _inflater) {
    DataBindingUtil.getDefaultComponent();
    return inflate(_inflater, null);
  }

  @Deprecated
  public static BooklibraryuiCustomActionBarBinding inflate(LayoutInflater _inflater, Object _bindingComponent) {
    return (BooklibraryuiCustomActionBarBinding) ViewDataBinding.inflateInternal(_inflater,
        R.layout.booklibraryui_custom_action_bar, null, false, _bindingComponent);
  }

  public BooklibraryuiCustomActionBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout booklibraryuiCustomActionBar,
      LinearLayout booklibraryuiCustomActionBarContainer,
      BooklibraryuiTopTabBarPaddingBinding booklibraryuiTopTabBarPadding) {
    super(_bindingComponent, _root, _localFieldCount);
    this.booklibraryuiCustomActionBar = booklibraryuiCustomActionBar;
    this.booklibraryuiCustomActionBarContainer = booklibraryuiCustomActionBarContainer;
    this.booklibraryuiTopTabBarPadding = booklibraryuiTopTabBarPadding;
  }
}
