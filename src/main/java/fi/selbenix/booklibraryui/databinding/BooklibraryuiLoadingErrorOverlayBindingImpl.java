/*
 * Keeps the loading-error overlay's font, text colour, button background and page background in
 * step with four shared provider singletons. onFieldChange maps each provider's change notice to a
 * bit in mDirtyFlags. executeBindings later takes and clears those bits under the lock, re-reads
 * only the providers whose bits are set, and pushes the values onto the retry button and the root
 * layout. The updateRegistration call before each read keeps the binding listening to that
 * provider under the local field id that onFieldChange switches on.
 */
package fi.selbenix.booklibraryui.databinding;

import android.graphics.drawable.ColorDrawable;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;

public class BooklibraryuiLoadingErrorOverlayBindingImpl extends BooklibraryuiLoadingErrorOverlayBinding {

  /**
   * Both tables stay null because the layout has no included layouts and no extra id-only views to
   * look up.
   */
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = null;
  }
  // views
  @NonNull
  private final android.widget.LinearLayout mboundView0;

  public BooklibraryuiLoadingErrorOverlayBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // mapBindings collects the two bound views, the root and the button, into the array that the
    // private constructor indexes.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private BooklibraryuiLoadingErrorOverlayBindingImpl(DataBindingComponent bindingComponent,
      View root, Object[] bindings) {
    // 4 is the number of observed providers, matching local field ids 0 to 3 in onFieldChange;
    // bindings[1] is the retry button and bindings[0] is the root.
    super(bindingComponent, root, 4
        , (android.widget.Button) bindings[1]
        );
    // Clears the tags the views carried while being mapped; the tag set by setRootTag below then
    // marks this binding.
    this.booklibraryuiLoadingErrorOverlayRetryButton.setTag(null);
    this.mboundView0 = (android.widget.LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    // Schedules the first full bind; without it the views keep their layout defaults until a
    // provider reports a change.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Assigns rather than ORs, so earlier partial bits are dropped; 0x100 on its own matches
        // every mask in executeBindings.
        mDirtyFlags = 0x100L;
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
    // The case numbers are the local field ids given to updateRegistration: 0 font, 1 colour state
    // list, 2 colour, 3 drawable.
    switch (localFieldId) {
      case 0 :
        return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
      case 1 :
        return onChangeColorStateListProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorStateListProvider) object, fieldId);
      case 2 :
        return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
      case 3 :
        return onChangeDrawableProviderINSTANCE((fi.selbenix.booklibraryui.binding.DrawableProvider) object, fieldId);
    }
    return false;
  }
  /**
   * Returns true only for the whole-object notice or for editModeButtonFont; any other property
   * leaves the flags unchanged and reports no change.
   */
  private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider FontProviderINSTANCE, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          // 0x1 marks the whole font provider as changed and belongs to the 0x111 mask, so the
          // typeface is re-read.
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == BR.editModeButtonFont) {
      synchronized(this) {
          // A change here leaves dirtyFlags at 0x10, which hits 0x111 and none of the other three
          // masks, so only setTypeface runs.
          mDirtyFlags |= 0x10L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeColorStateListProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorStateListProvider ColorStateListProviderINSTANCE, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x2L;
      }
      return true;
    }
    else if (fieldId == BR.buttonTitle) {
      synchronized(this) {
          mDirtyFlags |= 0x20L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider ColorProviderINSTANCE, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x4L;
      }
      return true;
    }
    else if (fieldId == BR.mainBackgroundColor) {
      synchronized(this) {
          mDirtyFlags |= 0x40L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeDrawableProviderINSTANCE(fi.selbenix.booklibraryui.binding.DrawableProvider DrawableProviderINSTANCE, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x8L;
      }
      return true;
    }
    else if (fieldId == BR.buttonSelector) {
      synchronized(this) {
          mDirtyFlags |= 0x80L;
      }
      return true;
    }
    return false;
  }

  @Override
  public void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Because the flags are copied and zeroed under one lock, a notice that arrives during this
      // pass sets fresh bits for the next pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // These stay null when their mask misses, but each setter below runs only under the same mask
    // as its read, so a null local is never applied.
    android.graphics.drawable.StateListDrawable buttonSelectorGet = null;
    android.content.res.ColorStateList buttonTitleGet = null;
    java.lang.Integer mainBackgroundColorGetAsColorDrawable = null;
    android.graphics.Typeface editModeButtonFontGet = null;

    // 0x188 is the selector bit 0x80 plus its provider bit 0x8 plus the full-rebind bit 0x100. The
    // other masks pair 0x100 with 0x40, 0x10 or 0x20 and their provider bits in the same way.
    if ((dirtyFlags & 0x188L) != 0) {

          // Registering before reading ties later DrawableProvider notices to local field id 3.
          updateRegistration(3, fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE);
          buttonSelectorGet = fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getButtonSelector();
    }
    if ((dirtyFlags & 0x144L) != 0) {

          updateRegistration(2, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
          mainBackgroundColorGetAsColorDrawable = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getMainBackgroundColor();
    }
    if ((dirtyFlags & 0x111L) != 0) {

          updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
          editModeButtonFontGet = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getEditModeButtonFont();
    }
    if ((dirtyFlags & 0x122L) != 0) {

          updateRegistration(1, fi.selbenix.booklibraryui.binding.ColorStateListProvider.INSTANCE);
          buttonTitleGet = fi.selbenix.booklibraryui.binding.ColorStateListProvider.INSTANCE.getButtonTitle();
    }
    // Every read finishes before any view is touched, and the setter masks repeat the read masks
    // one for one.
    if ((dirtyFlags & 0x188L) != 0) {

      this.booklibraryuiLoadingErrorOverlayRetryButton.setBackground(buttonSelectorGet);
    }
    if ((dirtyFlags & 0x122L) != 0) {

      this.booklibraryuiLoadingErrorOverlayRetryButton.setTextColor(buttonTitleGet);
    }
    if ((dirtyFlags & 0x111L) != 0) {

      this.booklibraryuiLoadingErrorOverlayRetryButton.setTypeface(editModeButtonFontGet);
    }
    if ((dirtyFlags & 0x144L) != 0) {

      // Wraps the colour integer in a ColorDrawable to use as the root LinearLayout's background;
      // the Integer is unboxed here.
      this.mboundView0.setBackground(new ColorDrawable(mainBackgroundColorGetAsColorDrawable));
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
