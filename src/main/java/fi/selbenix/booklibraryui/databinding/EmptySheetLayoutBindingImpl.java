/*
 * Paints the sheet's root LinearLayout with the player sheet background color from
 * ColorProvider.INSTANCE. The provider is observed as slot 0. Under the object lock, its callback
 * sets bit 0x1 for a whole-object change or 0x2 for a playerSheetBackground change.
 * executeBindings takes and clears the flags, registers the provider again, reads the color and
 * sets a new ColorDrawable on the root.
 */
package fi.selbenix.booklibraryui.databinding;

import android.graphics.drawable.ColorDrawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.binding.ColorProvider;

public class EmptySheetLayoutBindingImpl extends EmptySheetLayoutBinding {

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
    private final LinearLayout mboundView0;

    public EmptySheetLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a single view slot, which the private constructor reads as the root
        // LinearLayout in bindings[0].
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private EmptySheetLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 1 is the number of observable slots; ColorProvider uses slot 0 in onFieldChange and
        // updateRegistration.
        super(bindingComponent, root, 1
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // invalidateAll replaces the all-ones initial flags with only the refresh bit 0x4, which
        // still lands in the 0x7 mask.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // A set bit stays pending until executeBindings copies and clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // No layout variable is handled, so the id and value are ignored and true is returned for
        // every call.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the only observable; any other slot returns false.
                return onChangeColorProviderINSTANCE((ColorProvider) object, fieldId);
        }
        return false;
    }
    private boolean onChangeColorProviderINSTANCE(ColorProvider ColorProviderINSTANCE, int fieldId) {
        // Only _all and playerSheetBackground mark this binding dirty. A change to any other
        // ColorProvider property returns false and sets no bit, so the background is not
        // repainted.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.playerSheetBackground) {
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
            dirtyFlags = mDirtyFlags;
            // Clearing inside the lock keeps changes reported during the update for the next pass
            // instead of dropping them.
            mDirtyFlags = 0;
        }
        // The value stays null only when the 0x7 branch is skipped, and the background update
        // below is skipped in that case too.
        Integer colorProviderPlayerSheetBackground = null;

        // 0x7 = ColorProvider change (0x1), playerSheetBackground change (0x2) or full refresh (0x4).
        if ((dirtyFlags & 0x7L) != 0) {
                    // Registering again on every pass keeps provider changes arriving at
                    // onChangeColorProviderINSTANCE through slot 0.
                    updateRegistration(0, ColorProvider.INSTANCE);
                    // read ColorProvider.INSTANCE.getPlayerSheetBackground()
                    colorProviderPlayerSheetBackground = ColorProvider.INSTANCE.getPlayerSheetBackground();
        }
        if ((dirtyFlags & 0x7L) != 0) {
            // The provider must return a non-null color, because unboxing a null Integer here
            // throws NullPointerException.
            int playerSheetBackground = colorProviderPlayerSheetBackground;
            // Each pass builds a new ColorDrawable and replaces whatever background the root had
            // before.
            this.mboundView0.setBackground(new ColorDrawable(playerSheetBackground));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): colorProvider.INSTANCE._all
        flag 1 (0x2L): colorProvider.INSTANCE.playerSheetBackground
        flag 2 (0x4L): null
    flag mapping end*/
}
