/*
 * Concrete binding for the custom action bar. The public constructor collects three views from the
 * root with mapBindings: slot 0 becomes the container, slot 1 the padding view wrapped in its own
 * binding, and slot 2 the action bar. The layout has no variables and no observed fields, so the
 * dirty flag only records whether executeBindings has run since the last invalidation.
 */
package fi.selbenix.booklibraryui.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

/**
 * Binding implementation for layout R.layout.booklibraryui_custom_action_bar.
 */
public class BooklibraryuiCustomActionBarBindingImpl extends BooklibraryuiCustomActionBarBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  // Maps view ids to their index in the bindings array.
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  /**
   * Starts at -1 (every bit set), so a new binding reports pending work. invalidateAll sets it to
   * 1 and executeBindings resets it to 0.
   */
  private long mDirtyFlags = -1L;

  static {
    sViewsWithIds.put(R.id.booklibraryui_top_tab_bar_padding, 1);
    sViewsWithIds.put(R.id.booklibraryui_custom_action_bar, 2);
  }

  public BooklibraryuiCustomActionBarBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }

  private BooklibraryuiCustomActionBarBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // If slot 1 is empty, the nested padding binding becomes null instead of raising an exception.
    super(bindingComponent, root, 0, (LinearLayout) bindings[2], (LinearLayout) bindings[0],
        bindings[1] != null ? BooklibraryuiTopTabBarPaddingBinding.bind((View) bindings[1]) : null);
    booklibraryuiCustomActionBarContainer.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void executeBindings() {
    synchronized (this) {
      mDirtyFlags = 0L;
    }
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (mDirtyFlags == 0L) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 1L;
    }
    requestRebind();
  }

  @Override
  public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // The constructor passes zero local fields to the base class, so no observed field can mark
    // this binding dirty.
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    return true;
  }
}
