/*
 * Keeps the font of the three segment buttons in step with FontProvider.INSTANCE. The layout has
 * several root views, so the constructor maps bindings over a View array and gives roots[0] to the
 * base class. The provider is observed as local field 0. Its changes set 0x1 for any property or
 * 0x2 for segmentedControlFont, and invalidateAll sets 0x4. Any of these bits makes
 * executeBindings reread the font and apply it to all three buttons.
 */
package fi.selbenix.booklibraryui.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;

public class BooklibraryuiLibrarySegmentedControlSegmentsBindingImpl extends BooklibraryuiLibrarySegmentedControlSegmentsBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Every mapped view is found through its binding tag, with no includes and no id-only
        // views, so both tables are null.
        sIncludes = null;
        sViewsWithIds = null;
    }
    /**
     * Starts with every bit set; the constructor's invalidateAll then replaces it with 0x4.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public BooklibraryuiLibrarySegmentedControlSegmentsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View[] roots) {
        // mapBindings fills three slots, one per RadioButton, across all root views.
        this(bindingComponent, roots, mapBindings(bindingComponent, roots, 3, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiLibrarySegmentedControlSegmentsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View[] roots, Object[] bindings) {
        // Local field count 1 reserves slot 0 for the font provider.
        super(bindingComponent, roots[0], 1
            , (android.widget.RadioButton) bindings[0]
            , (android.widget.RadioButton) bindings[1]
            , (android.widget.RadioButton) bindings[2]
            );
        // Clears the binding tags that were used to find the buttons.
        this.segmentedControlButtonAllBooks.setTag(null);
        this.segmentedControlButtonAllBooksFiltered.setTag(null);
        this.segmentedControlButtonDownloaded.setTag(null);
        // Tags every root with this binding so that a later bind can find it.
        setRootTag(roots);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        // Schedules executeBindings rather than running it now.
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
        // Case 0 matches the slot passed to updateRegistration in executeBindings.
        switch (localFieldId) {
            case 0 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
        }
        return false;
    }
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider FontProviderINSTANCE, int fieldId) {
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
        // Flags are copied and cleared under the lock, so changes that arrive during the update
        // set fresh bits for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.graphics.Typeface fontProviderINSTANCEGetSegmentedControlFont = null;

        // 0x7 is 0x1 (FontProvider changed) plus 0x2 (segmentedControlFont changed) plus 0x4 (full
        // rebind).
        if ((dirtyFlags & 0x7L) != 0) {

                // Observes the provider as local field 0, so later property changes reach
                // onFieldChange.
                updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                // read FontProvider.INSTANCE.segmentedControlFont
                fontProviderINSTANCEGetSegmentedControlFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getSegmentedControlFont();
        }
        // Same mask as the read above. For example, flags 0x2 after a segmentedControlFont change
        // give 0x2 & 0x7 = 0x2, so the new font is set on all three buttons.
        if ((dirtyFlags & 0x7L) != 0) {

            this.segmentedControlButtonAllBooks.setTypeface(fontProviderINSTANCEGetSegmentedControlFont);
            this.segmentedControlButtonAllBooksFiltered.setTypeface(fontProviderINSTANCEGetSegmentedControlFont);
            this.segmentedControlButtonDownloaded.setTypeface(fontProviderINSTANCEGetSegmentedControlFont);
        }
    }
}
