/*
 * Tints the loading spinner with the accent colour from the shared ColorProvider singleton.
 * onFieldChange turns provider notices into dirty bits. executeBindings takes and clears those
 * bits under the lock, re-registers for notices and re-reads the colour, then applies it as the
 * progress bar's indeterminate tint on API 21 and above. The spinner is both the root view and the
 * only bound view.
 */
package fi.selbenix.booklibraryui.databinding;

import android.content.res.ColorStateList;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;

public class BooklibraryuiLoadingSpinnerBindingImpl extends BooklibraryuiLoadingSpinnerBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // There are no included layouts and no extra id views, so mapping needs no lookup tables.
    sIncludes = null;
    sViewsWithIds = null;
  }
  // views
  @NonNull
  private final android.widget.ProgressBar mboundView0;

  public BooklibraryuiLoadingSpinnerBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 1 is the count of bound views: only the ProgressBar root.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
  }
  private BooklibraryuiLoadingSpinnerBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // There is one observed provider, which is local field id 0 in both onFieldChange and
    // updateRegistration.
    super(bindingComponent, root, 1
        );
    this.mboundView0 = (android.widget.ProgressBar) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    // Triggers the first bind, so the tint is applied without waiting for a provider notice.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Resets to the full-rebind bit only, which the 0x7 mask in executeBindings matches.
        mDirtyFlags = 0x4L;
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
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Only local field id 0 exists; any other id reports no change.
    switch (localFieldId) {
      case 0 :
        return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
    }
    return false;
  }
  private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider ColorProviderINSTANCE, int fieldId) {
    // A whole-provider notice sets 0x1 and an accentColor notice sets 0x2; both fall inside the
    // 0x7 mask, so either one leads to a re-tint.
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == BR.accentColor) {
      synchronized(this) {
          mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }

  @Override
  public void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Taking and clearing under one lock lets a notice that arrives mid-pass set bits for the
      // next pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.Integer accentColorGetAsColorStateList = null;

    // 0x7 is the whole-provider bit 0x1, the accentColor bit 0x2 and the full-rebind bit 0x4. The
    // initial all-ones value also matches this mask.
    if ((dirtyFlags & 0x7L) != 0) {

          // Registering before reading keeps ColorProvider notices routed to local field id 0.
          updateRegistration(0, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
          accentColorGetAsColorStateList = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getAccentColor();
    }
    if ((dirtyFlags & 0x7L) != 0) {
      // api target 21

      if (getBuildSdkInt() >= 21) {
        // ColorStateList.valueOf builds a single-colour list from the accent integer, which is
        // unboxed here.
        this.mboundView0.setIndeterminateTintList(ColorStateList.valueOf(accentColorGetAsColorStateList));
      }
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
