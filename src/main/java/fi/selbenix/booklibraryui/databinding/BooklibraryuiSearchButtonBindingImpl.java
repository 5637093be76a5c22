/*
 * Tints the search ImageButton, which is the layout's root, with the action bar button tint from
 * ColorProvider.INSTANCE, and reapplies it when the provider notifies.
 * onChangeColorProviderINSTANCE sets 0x1 for a whole-object change or 0x2 for the tint property,
 * and invalidateAll sets 0x4. executeBindings snapshots and clears these bits under the lock, and
 * when any of them is set it re-registers the provider, reads the colour and passes it to
 * BindingStaticProvider.setImageViewTint.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.BR;

public class BooklibraryuiSearchButtonBindingImpl extends BooklibraryuiSearchButtonBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // There are no included layouts and no id-only views; the button alone is found at index
        // 0.
        sViewsWithIds = null;
    }

    public BooklibraryuiSearchButtonBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 1 is the size of the bindings array, which holds only the root button.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiSearchButtonBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There is one observed slot, used by ColorProvider at index 0.
        super(bindingComponent, root, 1
            , (android.widget.ImageButton) bindings[0]
            );
        this.booklibraryuiSearchButton.setTag(null);
        setRootTag(root);
        // Queues the first rebind, so the tint is applied even before the provider changes.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the invalidateAll bit, which is part of the 0x7 mask in executeBindings.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Nonzero flags mean the tint still has to be applied.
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
        // Only slot 0 is used; any other slot reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
        }
        return false;
    }
    /**
     * The provider bit (0x1) and the actionBarButtonTintColor change (0x2) are part of the mask
     * that reapplies the tint.
     */
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider ColorProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.actionBarButtonTintColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // Other properties return false and do not cause a rebind.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Snapshotting and clearing inside the lock keeps changes that arrive mid-pass for the
        // next rebind.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The tint stays 0 when no mask bit is set; the tint call below is guarded by the same 0x7
        // mask, so it is then skipped.
        int actionBarButtonTintColorJavaLangObjectNull = 0;

        // batch finished
        if ((dirtyFlags & 0x7L) != 0) {
            // Keeps ColorProvider.INSTANCE registered in slot 0, so its notifications reach
            // onFieldChange.
            updateRegistration(0, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
            // read ColorProvider.INSTANCE.getActionBarButtonTintColor()
            actionBarButtonTintColorJavaLangObjectNull = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getActionBarButtonTintColor());
        }
        // batch finished
        if ((dirtyFlags & 0x7L) != 0) {
            // api target 1

            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.booklibraryuiSearchButton, actionBarButtonTintColorJavaLangObjectNull);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): colorProvider
        flag 1 (0x2L): actionBarButtonTintColor
        flag 2 (0x4L): invalidateAll
    flag mapping end*/
}
