/*
 * Applies the typeface from FontProvider.INSTANCE to the rate book title and reapplies it when the
 * provider reports a change. onChangeFontProviderINSTANCE sets 0x1 or 0x2, and invalidateAll sets
 * 0x4. executeBindings takes and clears the flags under the lock and, when any of the three bits
 * is present, reads the font and sets it. The rating bar and spinner are located by id and are
 * only held as fields; no value is bound to them.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.R;

public class BooklibraryuiRateBookBindingImpl extends BooklibraryuiRateBookBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The spinner goes to index 2 and the rating bar to index 3. The title at index 1 and the
        // root at index 0 are found through their tags.
        sViewsWithIds.put(R.id.booklibraryuiRateBookSpinner, 2);
        sViewsWithIds.put(R.id.booklibraryuiRateBookRating, 3);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public BooklibraryuiRateBookBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 4 is the size of the bindings array, covering indexes 0 to 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiRateBookBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There is one observed slot, used by FontProvider at index 0.
        super(bindingComponent, root, 1
            , (android.widget.RatingBar) bindings[3]
            , (android.widget.ProgressBar) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.booklibraryuiRateBookTitle.setTag(null);
        // The root LinearLayout at index 0 has no field in the base class, so it is kept here.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Queues the first rebind, which applies the title font.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the invalidateAll bit, which is included in the 0x7 mask used by
                // executeBindings.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit means the title font still has to be applied.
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
        // Only slot 0 is in use. Other slots report no change.
        switch (localFieldId) {
            case 0 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
        }
        return false;
    }
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider FontProviderINSTANCE, int fieldId) {
        // The provider bit (0x1) and the detailRateBookTitleFont change (0x2) are part of the mask
        // that rebinds the title.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.detailRateBookTitleFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // Other properties return false and do not trigger a rebind.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Snapshotting and clearing under the lock means a change during this pass sets bits for
        // the next pass instead of being erased.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The mask 0x7 is the provider bit 0x1 | title font bit 0x2 | invalidateAll 0x4. Any of them
        // re-reads the font and reapplies it.
        android.graphics.Typeface detailRateBookTitleFontInstanceGetDetailRateBookTitleFont = null;
        // batch finished
        if ((dirtyFlags & 0x7L) != 0) {
            // Keeps FontProvider.INSTANCE registered in slot 0, so later notifications reach
            // onFieldChange.
            updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
            // read FontProvider.INSTANCE.getDetailRateBookTitleFont()
            detailRateBookTitleFontInstanceGetDetailRateBookTitleFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailRateBookTitleFont();
        }
        // batch finished
        if ((dirtyFlags & 0x7L) != 0) {
            // api target 1

            this.booklibraryuiRateBookTitle.setTypeface(detailRateBookTitleFontInstanceGetDetailRateBookTitleFont);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): fontProvider
        flag 1 (0x2L): detailRateBookTitleFont
        flag 2 (0x4L): invalidateAll
    flag mapping end*/
}
