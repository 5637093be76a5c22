/*
 * Binds the title layout, a single TextView, to ColorProvider's default title color and
 * FontProvider's title font. Provider notifications set bits in mDirtyFlags through onFieldChange.
 * executeBindings snapshots and clears those bits and reapplies the color, the font or both,
 * depending on which mask the bits hit.
 */
package fi.selbenix.booklibraryui.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;

public class BooklibraryuiActionBarTitleBindingImpl extends BooklibraryuiActionBarTitleBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // There are no includes and no id-only views, so the single binding slot is the root
        // TextView.
        sIncludes = null;
        sViewsWithIds = null;
    }
    @NonNull
    private final android.widget.TextView mboundView0;

    public BooklibraryuiActionBarTitleBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiActionBarTitleBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observed local fields: 0 is ColorProvider and 1 is FontProvider, the reverse of the
        // playlist binding's order. The cases in onFieldChange must follow this class's own
        // updateRegistration calls.
        super(bindingComponent, root, 2
            );
        this.mboundView0 = (android.widget.TextView) bindings[0];
        // Clears the tag that mapBindings used to find the view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Starts the first full bind, replacing the all-ones initial flags with 0x10.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is the full-rebind bit and is part of both masks, 0x1a and 0x15.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // There are no included bindings, so only this binding's own flags count.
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
        switch (localFieldId) {
            case 0 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
            case 1 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
        }
        return false;
    }
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider INSTANCE, int fieldId) {
        // 0x1 means any ColorProvider change and 0x4 means defaultActionBarTitleColor; other
        // fields return false.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.defaultActionBarTitleColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider INSTANCE, int fieldId) {
        // 0x2 means any FontProvider change and 0x8 means actionBarTitleFont. Example: a font-only
        // notice sets 0x8. Since 0x8 & 0x1a is nonzero and 0x8 & 0x15 is zero, only setTypeface
        // runs.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.actionBarTitleFont) {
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
        int defaultActionBarTitleColorColorProviderINSTANCE = 0;
        android.graphics.Typeface actionBarTitleFontFontProviderINSTANCE = null;
        // Read and cleared under the lock so that changes made during the update mark the next
        // pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        // 0x1a = 0x10 | 0x8 | 0x2, so the font is fetched on a full rebind, a font change or any
        // font provider change. 0x15 does the same for the color, which becomes 0 when null.
        if ((dirtyFlags & 0x1aL) != 0) {
                    updateRegistration(1, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                    actionBarTitleFontFontProviderINSTANCE = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getActionBarTitleFont();
        }
        if ((dirtyFlags & 0x15L) != 0) {
                    updateRegistration(0, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                    defaultActionBarTitleColorColorProviderINSTANCE = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getDefaultActionBarTitleColor());
        }
        // Each view update uses the same mask as its fetch, so the TextView never receives the 0
        // or null placeholder of a skipped fetch.
        if ((dirtyFlags & 0x15L) != 0) {
            this.mboundView0.setTextColor(defaultActionBarTitleColorColorProviderINSTANCE);
        }
        if ((dirtyFlags & 0x1aL) != 0) {
            this.mboundView0.setTypeface(actionBarTitleFontFontProviderINSTANCE);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
