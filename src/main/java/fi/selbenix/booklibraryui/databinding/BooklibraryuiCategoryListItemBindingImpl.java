/*
 * Keeps the category list item's divider colors, icon and arrow tints, text color and typeface in
 * step with the shared ColorProvider.INSTANCE and FontProvider.INSTANCE objects. Change callbacks
 * from those two observables set bits in mDirtyFlags. Later, executeBindings snapshots and clears
 * the bits, reads only the values whose bits are set, and pushes them into the views. Bits 0x1 and
 * 0x2 mean a whole provider changed, 0x4, 0x8 and 0x10 each mean one property changed, and 0x20
 * means a full refresh.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;

public class BooklibraryuiCategoryListItemBindingImpl extends BooklibraryuiCategoryListItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Both tables are null because the layout includes no other layouts and every bound view is
     * found through its binding tag rather than an id.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    // dirty flags
    private long mDirtyFlags = -1L;

    /**
     * mapBindings fills a six-slot array. Slot 0 is the root FrameLayout and slots 1 to 5 are the
     * child views passed to the parent constructor.
     */
    public BooklibraryuiCategoryListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiCategoryListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 2
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[4]
            );
        // Clears the binding tags mapBindings used to find these views; setRootTag then ties this
        // binding to the root view.
        this.booklibraryuiCategoryListItemDivider.setTag(null);
        this.booklibraryuiCategoryListItemIcon.setTag(null);
        this.booklibraryuiCategoryListItemTopDivider.setTag(null);
        this.categoryListItem.setTag(null);
        this.categoryListItemArrow.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Replaces the -1 start value with the full-refresh bit and schedules the first pass,
        // which also registers both providers.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment, not OR: earlier bits can be dropped because 0x20 alone is in
                // every apply mask (0x32, 0x2a, 0x25).
                mDirtyFlags = 0x20L;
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
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is FontProvider.INSTANCE and 1 is ColorProvider.INSTANCE, matching the
        // updateRegistration slots in executeBindings; a true result makes ViewDataBinding request
        // a rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
            case 1 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
        }
        return false;
    }
    /**
     * BR._all marks the whole font provider dirty (0x1), while a categoryListItemFont change sets
     * only 0x4. Any other property id returns false and triggers nothing.
     */
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider fontProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        if (fieldId == BR.categoryListItemFont) {
            synchronized (this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same scheme for colors: 0x2 for the whole provider, 0x8 for the divider color and 0x10 for
     * the item color.
     */
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider colorProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        if (fieldId == BR.categoryListDividerColor) {
            synchronized (this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        if (fieldId == BR.categoryListItemColor) {
            synchronized (this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        // Reads and clears the flags under the lock, so a change that arrives during this pass
        // sets fresh bits for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        fi.selbenix.booklibraryui.binding.ColorProvider colorProviderINSTANCE = null;
        java.lang.Integer colorProviderINSTANCEGetCategoryListDividerColor = null;
        android.graphics.Typeface colorProviderINSTANCEGetCategoryListItemFont = null;
        fi.selbenix.booklibraryui.binding.FontProvider colorProviderINSTANCE1 = null;
        // Holds the unboxed item color; safeUnbox maps a null Integer to 0.
        int colorProviderINSTANCEGetCategoryListItemColorSafeUnbox = 0;
        java.lang.Integer colorProviderINSTANCEGetCategoryListItemColor = null;

        // 0x32 means full refresh, item color or color provider. The value feeds the text color
        // and both image tints.
        if ((dirtyFlags & 0x32L) != 0) {



                    // read ColorProvider.INSTANCE
                    colorProviderINSTANCE = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE;
                    // Registering slot 1 routes ColorProvider.INSTANCE changes to onFieldChange.
                    // This runs on the first full refresh, since 0x20 is in this mask.
                    updateRegistration(1, colorProviderINSTANCE);
                    // read ColorProvider.INSTANCE.getCategoryListItemColor()
                    colorProviderINSTANCEGetCategoryListItemColor = colorProviderINSTANCE.getCategoryListItemColor();


                // read androidx.databinding.ViewDataBinding.safeUnbox(ColorProvider.INSTANCE.getCategoryListItemColor())
                colorProviderINSTANCEGetCategoryListItemColorSafeUnbox = androidx.databinding.ViewDataBinding.safeUnbox(colorProviderINSTANCEGetCategoryListItemColor);
        }
        // For example, a categoryListItemColor change sets 0x10. 0x10 & 0x32 is non-zero, while
        // 0x10 & 0x2a and 0x10 & 0x25 are both zero, so only the text color and the two tints are
        // applied.
        if ((dirtyFlags & 0x2aL) != 0) {



                    // read ColorProvider.INSTANCE
                    colorProviderINSTANCE = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE;
                    // read ColorProvider.INSTANCE.getCategoryListDividerColor()
                    colorProviderINSTANCEGetCategoryListDividerColor = colorProviderINSTANCE.getCategoryListDividerColor();
        }
        // 0x25 means full refresh, item font or font provider; only then is the typeface read.
        if ((dirtyFlags & 0x25L) != 0) {



                    // read FontProvider.INSTANCE
                    colorProviderINSTANCE1 = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE;
                    // Slot 0 registration does for FontProvider.INSTANCE what slot 1 does for the
                    // color provider above.
                    updateRegistration(0, colorProviderINSTANCE1);
                    // read FontProvider.INSTANCE.getCategoryListItemFont()
                    colorProviderINSTANCEGetCategoryListItemFont = colorProviderINSTANCE1.getCategoryListItemFont();
        }

        // 0x2a means full refresh, divider color or color provider. Each divider gets its own
        // ColorDrawable instance.
        if ((dirtyFlags & 0x2aL) != 0) {

            this.booklibraryuiCategoryListItemDivider.setBackground(new android.graphics.drawable.ColorDrawable(colorProviderINSTANCEGetCategoryListDividerColor));
            this.booklibraryuiCategoryListItemTopDivider.setBackground(new android.graphics.drawable.ColorDrawable(colorProviderINSTANCEGetCategoryListDividerColor));
        }
        if ((dirtyFlags & 0x32L) != 0) {

            // image tint lists need API 21
            if (ViewDataBinding.getBuildSdkInt() >= 21) {
                this.booklibraryuiCategoryListItemIcon.setImageTintList(android.content.res.ColorStateList.valueOf(colorProviderINSTANCEGetCategoryListItemColor));
                this.categoryListItemArrow.setImageTintList(android.content.res.ColorStateList.valueOf(colorProviderINSTANCEGetCategoryListItemColor));
            }
            this.categoryListItem.setTextColor(colorProviderINSTANCEGetCategoryListItemColorSafeUnbox);
        }
        if ((dirtyFlags & 0x25L) != 0) {

            this.categoryListItem.setTypeface(colorProviderINSTANCEGetCategoryListItemFont);
        }
    }
}
