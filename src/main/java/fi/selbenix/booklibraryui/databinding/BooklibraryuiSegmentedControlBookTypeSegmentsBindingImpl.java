/*
 * Keeps the typeface of the two segment radio buttons in step with the segmented-control font from
 * FontProvider.INSTANCE. Changes the provider reports arrive through onFieldChange, which sets
 * bits in mDirtyFlags while holding the object lock. invalidateAll sets the refresh bit and
 * requestRebind schedules executeBindings. That method takes and clears the flags, registers the
 * provider again as observed slot 0, reads the font and applies it to both buttons. The
 * constructor calls invalidateAll so the font is applied on the first pass.
 */
package fi.selbenix.booklibraryui.databinding;

import android.graphics.Typeface;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.binding.FontProvider;

public class BooklibraryuiSegmentedControlBookTypeSegmentsBindingImpl extends BooklibraryuiSegmentedControlBookTypeSegmentsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public BooklibraryuiSegmentedControlBookTypeSegmentsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View[] root) {
        // mapBindings fills an array of 2 view slots from the root views; the private constructor
        // reads slots 0 and 1 as the two buttons.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiSegmentedControlBookTypeSegmentsBindingImpl(DataBindingComponent bindingComponent, View[] root, Object[] bindings) {
        // The 1 is the number of observable slots, matching slot 0 used in onFieldChange and
        // updateRegistration; root[0] becomes this binding's root.
        super(bindingComponent, root[0], 1
            , (RadioButton) bindings[0]
            , (RadioButton) bindings[1]
            );
        this.segmentedControlButtonAllBooks.setTag(null);
        this.segmentedControlButtonAllBooksFiltered.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the full-refresh bit. It falls inside the 0x7 mask, so the next
                // executeBindings reapplies the font.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including one set by a provider change that
            // executeBindings has not yet consumed.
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
                // Slot 0 is the only registered observable; any other slot falls through to false.
                return onChangeFontProviderINSTANCE((FontProvider) object, fieldId);
        }
        return false;
    }
    private boolean onChangeFontProviderINSTANCE(FontProvider FontProviderINSTANCE, int fieldId) {
        // BR._all means the whole provider changed and sets 0x1; a change to segmentedControlFont
        // alone sets 0x2. Any other property returns false and leaves the flags unchanged, so no
        // rebind follows.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.segmentedControlFont) {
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
            // The flags are copied and cleared inside the lock, so a change reported while the
            // views are being updated sets new bits for the next pass instead of being lost.
            mDirtyFlags = 0;
        }
        Typeface segmentedControlFontFontProvider = null;

        // 0x7 = FontProvider change (0x1), segmentedControlFont change (0x2) or full refresh (0x4).
        if ((dirtyFlags & 0x7L) != 0) {
                    // Registering again on every pass keeps this binding listening to the provider
                    // in slot 0, so later font changes reach onChangeFontProviderINSTANCE.
                    updateRegistration(0, FontProvider.INSTANCE);
                    // read FontProvider.INSTANCE.getSegmentedControlFont()
                    segmentedControlFontFontProvider = FontProvider.INSTANCE.getSegmentedControlFont();
        }
        if ((dirtyFlags & 0x7L) != 0) {
            // Both buttons receive the same Typeface object; a null font from the provider is
            // passed to setTypeface as it is.
            this.segmentedControlButtonAllBooks.setTypeface(segmentedControlFontFontProvider);
            this.segmentedControlButtonAllBooksFiltered.setTypeface(segmentedControlFontFontProvider);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): fontProvider.INSTANCE._all
        flag 1 (0x2L): fontProvider.INSTANCE.segmentedControlFont
        flag 2 (0x4L): null
    flag mapping end*/
}
