/*
 * Finds the related list views and keeps the title's text color and typeface in step with
 * ColorProvider.INSTANCE and FontProvider.INSTANCE. Here local field 0 is the color provider and 1
 * is the font provider, the reverse of the music item binding, so onFieldChange and
 * updateRegistration must agree on this order. Property changes set bits in mDirtyFlags under the
 * binding's lock. executeBindings takes and clears them, then reads and applies only the matching
 * values. The RecyclerView is only located; nothing here binds data to it.
 */
package fi.selbenix.booklibraryui.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.R;

public class BooklibraryuiDetailRelatedListBindingImpl extends BooklibraryuiDetailRelatedListBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Maps the RecyclerView's id to slot 2 of the bindings array.
    sViewsWithIds.put(R.id.booklibraryuiDetailRelatedItemBookList, 2);
  }

  // views
  @NonNull
  private final android.widget.LinearLayout mboundView0;

  public BooklibraryuiDetailRelatedListBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 3 slots: the root layout is 0, the title is 1 and the list is 2.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }
  private BooklibraryuiDetailRelatedListBindingImpl(DataBindingComponent bindingComponent,
      View root, Object[] bindings) {
    // Two observables are tracked, matching the two cases in onFieldChange.
    super(bindingComponent, root, 2
        , (androidx.recyclerview.widget.RecyclerView) bindings[2]
        , (android.widget.TextView) bindings[1]
        );
    this.booklibraryuiDetailRelatedItemTitle.setTag(null);
    this.mboundView0 = (android.widget.LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    // Lets a later bind call on this root view find this binding again.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x10 is part of both masks (0x15 and 0x1a), so setting it reapplies both the color and
        // the typeface.
        mDirtyFlags = 0x10L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
      return true;
  }

  @Override
  public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Slot 0 holds colors and slot 1 holds fonts here. Returning true makes the base class
    // schedule a rebind.
    switch (localFieldId) {
      case 0 :
        return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
      case 1 :
        return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
    }
    return false;
  }
  private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider ColorProviderINSTANCE, int fieldId) {
    // _all sets only the provider bit 0x1, which the color mask 0x15 includes.
    if (fieldId == BR._all) {
      synchronized(this) {
              mDirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == BR.compositionItemTitleColor) {
      synchronized(this) {
              mDirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider FontProviderINSTANCE, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
              mDirtyFlags |= 0x2L;
      }
      return true;
    }
    else if (fieldId == BR.compositionItemTitleFont) {
      synchronized(this) {
              mDirtyFlags |= 0x8L;
      }
      return true;
    }
    return false;
  }

  @Override
  public void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      // Clearing under the lock keeps any bits set by a change during this pass for the next pass.
      mDirtyFlags = 0;
    }
    android.graphics.Typeface compositionItemTitleFont = null;
    int compositionItemTitleColor = 0;

    // 0x1a = 0x10 | 0x8 | 0x2 runs on a full refresh or after a compositionItemTitleFont or font
    // provider change.
    if ((dirtyFlags & 0x1aL) != 0) {
      updateRegistration(1, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
      // read FontProvider.INSTANCE.compositionItemTitleFont
      compositionItemTitleFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getCompositionItemTitleFont();
    }
    // 0x15 = 0x10 | 0x4 | 0x1. safeUnbox maps a null color to 0, which is transparent.
    if ((dirtyFlags & 0x15L) != 0) {
      updateRegistration(0, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
      // read ColorProvider.INSTANCE.compositionItemTitleColor
      compositionItemTitleColor = ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getCompositionItemTitleColor());
    }
    if ((dirtyFlags & 0x15L) != 0) {
      // For example, a compositionItemTitleColor change gives dirtyFlags 0x4, which matches 0x15
      // but not 0x1a, so only the color is reapplied.
      this.booklibraryuiDetailRelatedItemTitle.setTextColor(compositionItemTitleColor);
    }
    if ((dirtyFlags & 0x1aL) != 0) {
      this.booklibraryuiDetailRelatedItemTitle.setTypeface(compositionItemTitleFont);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): ColorProvider.INSTANCE
      flag 1 (0x2L): FontProvider.INSTANCE
      flag 2 (0x4L): ColorProvider.INSTANCE.compositionItemTitleColor
      flag 3 (0x8L): FontProvider.INSTANCE.compositionItemTitleFont
      flag 4 (0x10L): null
    flag mapping end*/
}
