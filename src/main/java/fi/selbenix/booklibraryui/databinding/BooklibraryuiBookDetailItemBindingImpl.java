/*
 * Applies values from the font, color and drawable provider singletons to a book detail row. The
 * row has a left and a right title/description pair and two containers that take a divider
 * background. Each provider is observed under a local field id (font 0, color 1, drawable 2), and
 * onFieldChange sends each property change to a handler that ORs one bit into mDirtyFlags.
 * invalidateAll sets the full-refresh bit 0x100. executeBindings takes the flags and clears them
 * under the lock, reads only the provider values whose mask hits, and then writes those values to
 * the views in a second pass. Because the flags are copied before they are cleared, a bit set
 * during a pass is kept for the next pass.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.R;
import fi.selbenix.booklibraryui.binding.ColorProvider;
import fi.selbenix.booklibraryui.binding.DrawableProvider;
import fi.selbenix.booklibraryui.binding.FontProvider;

public class BooklibraryuiBookDetailItemBindingImpl extends BooklibraryuiBookDetailItemBinding {

    /**
     * No included layouts, so mapBindings receives null here; sViewsWithIds maps view ids to slots
     * in the bindings array.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Only slots 7 and 8 are found by view id; the views in slots 0–6 are the ones whose tags
        // the constructor clears.
        sViewsWithIds.put(R.id.bookDetailContainerLeft, 7);
        sViewsWithIds.put(R.id.bookDetailContainerRight, 8);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    /**
     * mboundView3 and mboundView6 are the two containers that get the divider drawable;
     * mboundView0 is slot 0 of the mapped views.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView3;
    @NonNull
    private final android.widget.LinearLayout mboundView6;

    public BooklibraryuiBookDetailItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks root into an array of 9 slots, indices 0–8, which covers the highest
        // slot used by the constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiBookDetailItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 is the count of observed local fields, one per provider, matching ids 0–2 in
        // onFieldChange and updateRegistration; the casts must follow the base constructor's
        // parameter order.
        super(bindingComponent, root, 3
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[4]
            );
        // Each view that was found through its tag has that tag cleared once it is stored.
        this.bookDetailLeftDescription.setTag(null);
        this.bookDetailLeftTitle.setTag(null);
        this.bookDetailRightDescription.setTag(null);
        this.bookDetailRightTitle.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView3 = (android.widget.LinearLayout) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView6 = (android.widget.LinearLayout) bindings[6];
        this.mboundView6.setTag(null);
        setRootTag(root);
        // Replaces the initial all-ones flags with 0x100 and requests the first rebind, so every
        // view is written on the first executeBindings.
        invalidateAll();
    }

    /**
     * 0x100 is part of every mask in executeBindings, so this forces all five reads and every view
     * write; plain assignment is enough because 0x100 already covers any specific bit it drops.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x100L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores both arguments and returns true for any id; no field of this class stores a
     * variable.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
            case 1 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
            case 2 :
                return onChangeDrawableProviderINSTANCE((fi.selbenix.booklibraryui.binding.DrawableProvider) object, fieldId);
        }
        return false;
    }
    private boolean onChangeFontProviderINSTANCE(FontProvider FontProviderINSTANCE, int fieldId) {
        // A change to BR._all sets the provider bit 0x1. Specific properties set bits 0x8 and
        // 0x10. The masks in executeBindings test each with 0x1.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.detailBottomDetailTitleFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.detailBottomDetailTextFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    /**
     * _all sets 0x2, title color sets 0x20 and detail color sets 0x40; masks 0x122 and 0x142 both
     * include 0x2.
     */
    private boolean onChangeColorProviderINSTANCE(ColorProvider ColorProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.bookDetailTitleColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.bookDetailDetailColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    /**
     * _all sets 0x4 and the divider sets 0x80; both bits are in mask 0x184.
     */
    private boolean onChangeDrawableProviderINSTANCE(DrawableProvider DrawableProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.detailItemDivider) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        // Copying the flags and then clearing them under the lock means each bit triggers one
        // pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The null and 0 defaults never reach a view, because each read block uses the same mask
        // as its write block.
        android.graphics.drawable.GradientDrawable detailItemDivider = null;
        int bookDetailDetailColor = 0;
        android.graphics.Typeface detailBottomDetailTextFont = null;
        android.graphics.Typeface detailBottomDetailTitleFont = null;
        int bookDetailTitleColor = 0;

        // 0x184 is 0x100 | 0x80 | 0x4: the divider is read on full invalidation or when
        // detailItemDivider or the drawable provider changes.
        if ((dirtyFlags & 0x184L) != 0) {

                updateRegistration(2, fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE);
                // read fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getDetailItemDivider()
                detailItemDivider = fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getDetailItemDivider();
        }
        // 0x122 is 0x100 | 0x20 | 0x2. safeUnbox turns a null color into 0.
        if ((dirtyFlags & 0x122L) != 0) {

                updateRegistration(1, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                // read fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookDetailTitleColor()
                bookDetailTitleColor = ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookDetailTitleColor());
        }
        // 0x109 is 0x100 | 0x8 | 0x1. Example: a title-font change sets 0x8, and 0x8 & 0x109 is
        // nonzero, so both titles get the new font, while 0x8 & 0x111 is 0 and leaves the
        // descriptions alone.
        if ((dirtyFlags & 0x109L) != 0) {

                // Only this block registers slot 0, so a pass triggered by 0x10 alone reads the
                // font without calling updateRegistration.
                updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                // read fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailBottomDetailTitleFont()
                detailBottomDetailTitleFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailBottomDetailTitleFont();
        }
        // 0x111 is 0x100 | 0x10 | 0x1.
        if ((dirtyFlags & 0x111L) != 0) {

                // read fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailBottomDetailTextFont()
                detailBottomDetailTextFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailBottomDetailTextFont();
        }
        // 0x142 is 0x100 | 0x40 | 0x2; this read does not call updateRegistration, which happens
        // only in the 0x122 block.
        if ((dirtyFlags & 0x142L) != 0) {

                // read fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookDetailDetailColor()
                bookDetailDetailColor = ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookDetailDetailColor());
        }
        // The write phase applies each value to both the left and the right view, so the two sides
        // always share one style.
        if ((dirtyFlags & 0x142L) != 0) {

            this.bookDetailLeftDescription.setTextColor(bookDetailDetailColor);
            this.bookDetailRightDescription.setTextColor(bookDetailDetailColor);
        }
        if ((dirtyFlags & 0x111L) != 0) {

            this.bookDetailLeftDescription.setTypeface(detailBottomDetailTextFont);
            this.bookDetailRightDescription.setTypeface(detailBottomDetailTextFont);
        }
        if ((dirtyFlags & 0x122L) != 0) {

            this.bookDetailLeftTitle.setTextColor(bookDetailTitleColor);
            this.bookDetailRightTitle.setTextColor(bookDetailTitleColor);
        }
        if ((dirtyFlags & 0x109L) != 0) {

            this.bookDetailLeftTitle.setTypeface(detailBottomDetailTitleFont);
            this.bookDetailRightTitle.setTypeface(detailBottomDetailTitleFont);
        }
        if ((dirtyFlags & 0x184L) != 0) {

            // The same drawable object is set as the background of both containers.
            this.mboundView3.setBackground(detailItemDivider);
            this.mboundView6.setBackground(detailItemDivider);
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): font
        flag 1 (0x2L): color
        flag 2 (0x4L): drawable
        flag 3 (0x8L): detailBottomDetailTitleFont
        flag 4 (0x10L): detailBottomDetailTextFont
        flag 5 (0x20L): bookDetailTitleColor
        flag 6 (0x40L): bookDetailDetailColor
        flag 7 (0x80L): detailItemDivider
        flag 8 (0x100L): null
    flag mapping end*/
}
