/*
 * Keeps a filter picker item's text colour, icon tints and typeface in step with the FontProvider
 * and ColorProvider singletons. Provider change callbacks set bits in mDirtyFlags, with bit 0x10
 * meaning a full invalidate. executeBindings takes and clears those bits under the lock and
 * rereads only the affected values. It then writes the colour to both texts and both icons, and
 * the font to both texts.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.R;

public class BooklibraryuiMediaFilterPickerItemBindingImpl extends BooklibraryuiMediaFilterPickerItemBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
        private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // This layout includes no other layouts.
        sIncludes = null;
        // The two divider rows have ids but no bindings, so they get fixed slots 5 and 6.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.booklibraryui_filter_item_top_divider, 5);
        sViewsWithIds.put(R.id.booklibraryui_filter_item_divider, 6);
    }

    public BooklibraryuiMediaFilterPickerItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiMediaFilterPickerItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields: slot 0 observes FontProvider and slot 1 observes ColorProvider,
        // matching onFieldChange.
        super(bindingComponent, root, 2
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.FrameLayout) bindings[0]
            , (android.widget.ImageView) bindings[4]
            );
        // Tags are cleared on the five bound views; the root then gets the binding tag.
        this.booklibraryuiFilterItem.setTag(null);
        this.booklibraryuiFilterItemCount.setTag(null);
        this.booklibraryuiFilterItemIcon.setTag(null);
        this.booklibraryuiMediaFilterPickerItem.setTag(null);
        this.filterItemArrow.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 matches both 0x15 and 0x1a, so the next pass reads and applies every value.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True until executeBindings has consumed every set bit.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * No variables are declared; the method returns true for any id without storing anything.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Unknown slots return false, meaning no rebind is requested.
        switch (localFieldId) {
            case 0 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
            case 1 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
        }
        return false;
    }
    /**
     * _all sets the provider bit. categoryListItemFont sets bit 2; executeBindings checks both.
     */
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider FontProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.categoryListItemFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * _all sets 0x2 and categoryListItemColor sets 0x8; both fall inside mask 0x1a.
     */
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider ColorProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.categoryListItemColor) {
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
        // Copying then zeroing under the lock keeps callbacks raised during the view writes for
        // the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.graphics.Typeface categoryListItemFontGetValue = null;
        int categoryListItemColorGetValueIntValue = 0;

        // 0x15 = 0x4 (categoryListItemFont) | 0x1 (FontProvider) | 0x10 (all), and 0x1a = 0x8
        // (categoryListItemColor) | 0x2 (ColorProvider) | 0x10.
        if ((dirtyFlags & 0x15L) != 0) {

                updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                // read fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.categoryListItemFont
                categoryListItemFontGetValue = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getCategoryListItemFont();
        }
        // Example: if only the colour changed, dirtyFlags is 0x8. Then 0x8 & 0x1a = 0x8, so the
        // colour is read, while 0x8 & 0x15 = 0, so the font is skipped.
        if ((dirtyFlags & 0x1aL) != 0) {

                updateRegistration(1, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                // read fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.categoryListItemColor.intValue()
                categoryListItemColorGetValueIntValue = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getCategoryListItemColor());
        }
        // batch finished
        if ((dirtyFlags & 0x1aL) != 0) {

            // One unboxed colour, or 0 if the provider returns null, is applied to both texts and
            // to the icon and arrow tints.
            this.booklibraryuiFilterItem.setTextColor(categoryListItemColorGetValueIntValue);
            this.booklibraryuiFilterItemCount.setTextColor(categoryListItemColorGetValueIntValue);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.booklibraryuiFilterItemIcon, categoryListItemColorGetValueIntValue);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.filterItemArrow, categoryListItemColorGetValueIntValue);
        }
        if ((dirtyFlags & 0x15L) != 0) {

            // The same typeface is applied to the label and the count.
            this.booklibraryuiFilterItem.setTypeface(categoryListItemFontGetValue);
            this.booklibraryuiFilterItemCount.setTypeface(categoryListItemFontGetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): FontProvider.INSTANCE
        flag 1 (0x2L): ColorProvider.INSTANCE
        flag 2 (0x4L): FontProvider.INSTANCE.categoryListItemFont
        flag 3 (0x8L): ColorProvider.INSTANCE.categoryListItemColor
        flag 4 (0x10L): all bindings invalidated
    flag mapping end*/
}
