/*
 * Fills the spinner overlay's root FrameLayout with the main background colour and hosts a nested
 * spinner binding for its included layout. The parent forwards invalidation, pending-bind checks
 * and the lifecycle owner to the child. executeBindings updates the overlay's own background and
 * then calls executeBindingsOn for the child, so one rebind of the overlay also refreshes the
 * spinner's tint. Dirty bits follow the same take-and-clear pattern, fed by ColorProvider notices.
 */
package fi.selbenix.booklibraryui.databinding;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import fi.selbenix.booklibraryui.BR;

public class BooklibraryuiLoadingSpinnerOverlayBindingImpl extends BooklibraryuiLoadingSpinnerOverlayBinding  {

  @Nullable
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    // Sizes the table for two mapped slots; setIncludes records that view 0 holds one include,
    // booklibraryui_loading_spinner, stored at bindings index 1 and inflated from that layout.
    sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(2);
    sIncludes.setIncludes(0, 
            new String[] {"booklibraryui_loading_spinner"},
            new int[] {1},
            new int[] {fi.selbenix.booklibraryui.R.layout.booklibraryui_loading_spinner});
    sViewsWithIds = null;
  }
  // views
  @NonNull
  private final fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerBinding booklibraryuiLoadingSpinnerOverlay;
  @NonNull
  private final android.widget.FrameLayout mboundView0;

  public BooklibraryuiLoadingSpinnerOverlayBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 2 bound slots: the root FrameLayout at index 0 and the included spinner binding at index 1.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private BooklibraryuiLoadingSpinnerOverlayBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // There is one observed provider: ColorProvider at local field id 0.
    super(bindingComponent, root, 1
        );
    this.booklibraryuiLoadingSpinnerOverlay = (fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerBinding) bindings[1];
    // Records this binding as the container of the child binding.
    setContainedBinding(this.booklibraryuiLoadingSpinnerOverlay);
    this.mboundView0 = (android.widget.FrameLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x4L;
    }
    // Invalidates the child too, so a full refresh also re-tints the spinner.
    booklibraryuiLoadingSpinnerOverlay.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    // Pending work in the child counts as pending for the overlay, even when the overlay's own
    // flags are clear.
    if (booklibraryuiLoadingSpinnerOverlay.hasPendingBindings()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    return variableSet;
  }

  public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    // Passes the owner on, so the child observes under the same lifecycle.
    booklibraryuiLoadingSpinnerOverlay.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
    }
    return false;
  }
  private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider ColorProviderINSTANCE, int fieldId) {
    // 0x1 marks the whole provider and 0x2 marks mainBackgroundColor; together with 0x4 from
    // invalidateAll they make up the 0x7 mask.
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == BR.mainBackgroundColor) {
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
      // Clearing under the lock sends notices that arrive mid-pass to the next pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.Integer mainBackgroundColorGetAsColorDrawable = null;

    if ((dirtyFlags & 0x7L) != 0) {

          // Registering before reading keeps ColorProvider notices routed to local field id 0.
          updateRegistration(0, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
          mainBackgroundColorGetAsColorDrawable = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getMainBackgroundColor();
    }
    if ((dirtyFlags & 0x7L) != 0) {

      this.mboundView0.setBackground(new ColorDrawable(mainBackgroundColorGetAsColorDrawable));
    }
    // Runs after the overlay's own setter and even when no overlay bit was set, so the child's
    // pending changes are applied on every pass.
    executeBindingsOn(booklibraryuiLoadingSpinnerOverlay);
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
