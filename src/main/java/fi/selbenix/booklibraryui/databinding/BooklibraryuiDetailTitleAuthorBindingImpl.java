/*
 * Keeps the title EditText and author TextView of a detail header styled from two shared
 * singletons, FontProvider.INSTANCE for typefaces and ColorProvider.INSTANCE for text colors. A
 * property change on either provider reaches onFieldChange, which only sets bits in mDirtyFlags.
 * executeBindings later takes and clears those bits, then re-reads and re-applies only the values
 * whose bits are set. invalidateAll sets a full-rebind bit that every branch tests, and the
 * constructor calls it so the first pass styles both views. Every read or write of mDirtyFlags
 * happens under the instance lock.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
// ViewDataBinding.IncludedLayouts is protected: named in full inside the class body.

import fi.selbenix.booklibraryui.BR;

public class BooklibraryuiDetailTitleAuthorBindingImpl extends BooklibraryuiDetailTitleAuthorBinding  {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Both lookup tables are null, so mapBindings works with no included layouts and no extra
     * id-only views.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    /**
     * Bit map: 0x1 any FontProvider property, 0x2 any ColorProvider property, 0x4 title font, 0x8
     * author font, 0x10 title color, 0x20 author color, 0x40 full rebind.
     */
    private long mDirtyFlags = -1L;
    // views
    private final android.widget.LinearLayout mboundView0;

    public BooklibraryuiDetailTitleAuthorBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Collects three views: index 0 is the root LinearLayout, 1 the title EditText and 2 the
        // author TextView.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiDetailTitleAuthorBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the count of observed fields, which matches the FontProvider slot 0 and
        // ColorProvider slot 1 cases in onFieldChange.
        super(bindingComponent, root, 2
            , (android.widget.TextView) bindings[2]
            , (android.widget.EditText) bindings[1]
            );
        this.bookDetailsAuthor.setTag(null);
        this.bookDetailsTitle.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks everything dirty and schedules a rebind; the provider observers are registered
        // during that first executeBindings, not here.
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so earlier bits are replaced; 0x40 is part of every
                // mask in executeBindings, so all four values are re-read.
                mDirtyFlags = 0x40L;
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
    public boolean setVariable(int variableId, Object variable
) {
        // Reports success for every variable id without storing anything, since the bound values
        // come only from the two singletons.
        return true;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local id is the slot given to updateRegistration: 0 for fonts, 1 for colors; any
        // other id marks nothing and returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
            case 1 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
        }
        return false;
    }
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider FontProviderINSTANCE, int fieldId) {
        // BR._all means the provider reported a change to all its properties, so the provider-wide
        // bit is set, and both masks for that provider include it.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.detailTitleFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.detailAuthorFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // An unrelated property id returns false, so no rebind is requested for it.
        return false;
    }
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider ColorProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.bookDetailsBookTitleColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.bookDetailsBookAuthorColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        // The flags are taken and cleared under the lock, so a change flagged while the views are
        // being updated stays in mDirtyFlags for the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.graphics.Typeface fontDetailAuthorFont = null;
        int colorBookDetailsBookAuthorColor = 0;
        android.graphics.Typeface fontDetailTitleFont = null;
        int colorBookDetailsBookTitleColor = 0;

        // 0x49 is the author-font bit 0x8, the font provider bit 0x1 or the full-rebind bit 0x40.
        // For example, a title-color change (0x10) skips this read.
        if ((dirtyFlags & 0x49L) != 0) {



                // The font observer in slot 0 is re-registered only in this branch; a full rebind
                // or a provider-wide font change (0x41) always enters it along with the title-font
                // branch.
                updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                // read FontProvider.INSTANCE.detailAuthorFont
                fontDetailAuthorFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailAuthorFont();
        }
        // 0x45 is the title-font bit 0x4 plus the provider bit 0x1 and the full-rebind bit 0x40.
        if ((dirtyFlags & 0x45L) != 0) {



                // read FontProvider.INSTANCE.detailTitleFont
                fontDetailTitleFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailTitleFont();
        }
        // 0x62 is author color 0x20, color provider 0x2 and full rebind 0x40; this branch also
        // re-registers the color observer in slot 1.
        if ((dirtyFlags & 0x62L) != 0) {


                updateRegistration(1, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                // read ColorProvider.INSTANCE.bookDetailsBookAuthorColor
                colorBookDetailsBookAuthorColor = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookDetailsBookAuthorColor());
        }
        // 0x52 is title color 0x10, color provider 0x2 and full rebind 0x40.
        if ((dirtyFlags & 0x52L) != 0) {


                // read ColorProvider.INSTANCE.bookDetailsBookTitleColor
                colorBookDetailsBookTitleColor = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookDetailsBookTitleColor());
        }
        // Each setter reuses the mask of its read, so a view is touched only when its value was
        // just read; for example, with dirtyFlags 0x20 only the author color is set.
        if ((dirtyFlags & 0x62L) != 0) {
            this.bookDetailsAuthor.setTextColor(colorBookDetailsBookAuthorColor);
        }
        if ((dirtyFlags & 0x49L) != 0) {
            this.bookDetailsAuthor.setTypeface(fontDetailAuthorFont);
        }
        if ((dirtyFlags & 0x52L) != 0) {
            this.bookDetailsTitle.setTextColor(colorBookDetailsBookTitleColor);
        }
        if ((dirtyFlags & 0x45L) != 0) {
            this.bookDetailsTitle.setTypeface(fontDetailTitleFont);
        }
    }
}
