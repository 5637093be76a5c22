/*
 * Applies theme values from two shared providers to the spinner dialog: the title's text color and
 * typeface, and the progress bar's indeterminate tint. ColorProvider.INSTANCE is observed as slot
 * 0 and FontProvider.INSTANCE as slot 1. Their change callbacks set bits in mDirtyFlags under the
 * object lock. executeBindings takes and clears those bits, reads only the values whose masks
 * match, and applies them. invalidateAll, called from the constructor, sets the refresh bit so the
 * first pass applies all three values.
 */
package fi.selbenix.booklibraryui.databinding;

import android.graphics.Typeface;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.binding.BindingStaticProvider;
import fi.selbenix.booklibraryui.binding.ColorProvider;
import fi.selbenix.booklibraryui.binding.FontProvider;

public class BooklibraryuiSpinnerDialogBindingImpl extends BooklibraryuiSpinnerDialogBinding {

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
    @NonNull
    private final ProgressBar mboundView2;

    public BooklibraryuiSpinnerDialogBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills 3 view slots from root, and the private constructor reads them by
        // index: 0 is the LinearLayout, 1 the title and 2 the ProgressBar.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiSpinnerDialogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 is the number of observable slots, matching the two cases in onFieldChange.
        super(bindingComponent, root, 2
            , (TextView) bindings[1]
            );
        this.booklibraryuiModalSpinnerTitle.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (ProgressBar) bindings[2];
        this.mboundView2.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is the refresh bit and falls inside all three masks 0x32, 0x29 and 0x25, so
                // one rebind reapplies every value.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Bits set by either provider's callback count as pending until executeBindings clears
            // them.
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
                // Slot numbers must match the updateRegistration calls: 0 for ColorProvider and 1
                // for FontProvider.
                return onChangeColorProviderINSTANCE((ColorProvider) object, fieldId);
            case 1 :
                return onChangeFontProviderINSTANCE((FontProvider) object, fieldId);
        }
        return false;
    }
    private boolean onChangeColorProviderINSTANCE(ColorProvider ColorProviderINSTANCE, int fieldId) {
        // _all sets 0x1, which falls in both color masks, so both text color and tint are
        // recomputed. For example, a primaryDarkColor change alone sets 0x4: 0x4 & 0x25 is 0x4,
        // while 0x4 & 0x29 and 0x4 & 0x32 are both 0, so only the title color is reapplied.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.primaryDarkColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.accentColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeFontProviderINSTANCE(FontProvider FontProviderINSTANCE, int fieldId) {
        // _all sets 0x2 and alertMessageFont sets 0x10; both fall only in the 0x32 mask, so a font
        // change touches only the title typeface.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.alertMessageFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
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
            // Copying and clearing the flags inside the lock keeps any change reported while the
            // views are being updated for the next pass.
            mDirtyFlags = 0;
        }
        // These defaults are used only when their branch is skipped, and the matching view update
        // is then skipped as well.
        Typeface alertMessageFont = null;
        int accentColorColorProviderInt = 0;
        int primaryDarkColorColorProviderInt = 0;

        // Each mask pairs one property bit and its provider's bit with the full-refresh bit 0x20:
        // 0x32 is font (0x10, 0x2), 0x29 is accent (0x8, 0x1), 0x25 is primary dark (0x4, 0x1).
        if ((dirtyFlags & 0x32L) != 0) {
                    // Registering slot 1 here keeps font changes flowing into
                    // onChangeFontProviderINSTANCE.
                    updateRegistration(1, FontProvider.INSTANCE);
                    // read FontProvider.INSTANCE.getAlertMessageFont()
                    alertMessageFont = FontProvider.INSTANCE.getAlertMessageFont();
        }
        if ((dirtyFlags & 0x29L) != 0) {
                updateRegistration(0, ColorProvider.INSTANCE);
                // read ColorProvider.INSTANCE.getAccentColor()
                accentColorColorProviderInt = ViewDataBinding.safeUnbox(ColorProvider.INSTANCE.getAccentColor());
        }
        // This branch only reads the primary dark color; slot 0 is registered by the branch for
        // mask 0x29.
        if ((dirtyFlags & 0x25L) != 0) {
                    // read ColorProvider.INSTANCE.getPrimaryDarkColor()
                    primaryDarkColorColorProviderInt = ViewDataBinding.safeUnbox(ColorProvider.INSTANCE.getPrimaryDarkColor());
        }
        if ((dirtyFlags & 0x25L) != 0) {
            this.booklibraryuiModalSpinnerTitle.setTextColor(primaryDarkColorColorProviderInt);
        }
        if ((dirtyFlags & 0x32L) != 0) {
            // A null font from the provider is passed to setTypeface as it is.
            this.booklibraryuiModalSpinnerTitle.setTypeface(alertMessageFont);
        }
        if ((dirtyFlags & 0x29L) != 0) {
            // If the provider's accent color is null, the tint call receives the 0 produced by
            // safeUnbox.
            BindingStaticProvider.setProgressIndeterminateTint(this.mboundView2, accentColorColorProviderInt);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): colorProvider.INSTANCE._all
        flag 1 (0x2L): fontProvider.INSTANCE._all
        flag 2 (0x4L): colorProvider.INSTANCE.primaryDarkColor
        flag 3 (0x8L): colorProvider.INSTANCE.accentColor
        flag 4 (0x10L): fontProvider.INSTANCE.alertMessageFont
        flag 5 (0x20L): null
    flag mapping end*/
}
