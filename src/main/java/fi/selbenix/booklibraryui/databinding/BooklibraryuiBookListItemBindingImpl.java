/*
 * Applies provider values to a book list item: the title and author colors and fonts, a background
 * color for the selected-cover overlay, and a border drawable on the RelativeLayout in slot 1. The
 * providers are observed under local ids 0 (font), 1 (color) and 2 (drawable). onFieldChange turns
 * property changes into bits in mDirtyFlags, and 0x200 marks a full refresh. executeBindings
 * copies the flags and clears them under the lock, reads only the values whose masks hit, and then
 * writes them to the views. The bit layout differs from the detail row: here 0x100 is the border
 * bit and not the full-refresh bit.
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

public class BooklibraryuiBookListItemBindingImpl extends BooklibraryuiBookListItemBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot 6 is the included progress overlay, which the constructor wraps in its own binding
        // instead of storing as a view.
        sViewsWithIds.put(R.id.booklibraryui_progress_overlay, 6);
        sViewsWithIds.put(R.id.booklibraryuiBookListItemCoverPositioningContainer, 7);
        sViewsWithIds.put(R.id.bookListItemCover, 8);
        sViewsWithIds.put(R.id.bookListTitleContainer, 9);
        sViewsWithIds.put(R.id.bookListReadButton, 10);
        sViewsWithIds.put(R.id.bookListReadDiskButton, 11);
        sViewsWithIds.put(R.id.bookListListenButton, 12);
        sViewsWithIds.put(R.id.bookListListenDiskButton, 13);
        sViewsWithIds.put(R.id.booklibraryuiBookListItemRatingContainer, 14);
        sViewsWithIds.put(R.id.booklibraryuiBookListItemRatingLabel, 15);
        sViewsWithIds.put(R.id.booklibraryuiBookListItemRatingIcon, 16);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;

    public BooklibraryuiBookListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 17 slots cover indices 0–16, the highest of which is the rating icon.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiBookListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slot indices do not follow the argument order; for example the cover ImageView, the
        // second argument, comes from slot 8. The overlay binding is created only when slot 6
        // holds a view, and null is passed otherwise.
        super(bindingComponent, root, 3
            , (android.widget.TextView) bindings[5]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.TextView) bindings[4]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.LinearLayout) bindings[9]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (android.view.View) bindings[7]
            , (android.view.View) bindings[3]
            , (android.widget.LinearLayout) bindings[14]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.TextView) bindings[15]
            , (bindings[6] != null) ? BooklibraryuiProgressOverlayBinding.bind((android.view.View) bindings[6]) : null
            );
        // Slots 0–5 have their tags cleared; the views found by id in slots 6–16 are not changed.
        this.bookListItemAuthor.setTag(null);
        this.bookListItemTitle.setTag(null);
        this.booklibraryuiBookListItemCoverContainer.setTag(null);
        this.booklibraryuiBookListItemCoverSelectedOverlay.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Drops the initial all-ones flags to 0x200 and schedules the first full pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x200 appears in every mask below, so a full refresh reads and writes all six
                // values.
                mDirtyFlags = 0x200L;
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Ignores both arguments and returns true for any id.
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
        // BR._all sets 0x1, which the font masks include. Title and author fonts set 0x8 and 0x10.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.bookListItemTitleFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.bookListItemAuthorFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    /**
     * _all sets 0x2, the overlay color sets 0x20, the title color 0x40 and the author color 0x80.
     * Example: an author-color change sets 0x80, and among the masks only 0x282 contains that bit,
     * so only the author color is read and written.
     */
    private boolean onChangeColorProviderINSTANCE(ColorProvider ColorProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.librarySelectedItemOverlayBackgroundColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.bookListItemTitleColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.bookListItemAuthorColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    /**
     * _all sets 0x4 and borderBackground sets 0x100, and mask 0x304 contains both bits.
     */
    private boolean onChangeDrawableProviderINSTANCE(DrawableProvider DrawableProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.borderBackground) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        // The flags are copied and cleared in one locked step, so a bit set during this pass is
        // kept for the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.graphics.drawable.GradientDrawable borderBackground = null;
        android.graphics.Typeface bookListItemAuthorFont = null;
        int bookListItemTitleColor = 0;
        android.graphics.Typeface bookListItemTitleFont = null;
        // The overlay color stays a boxed Integer instead of going through safeUnbox; it is
        // unboxed only when the ColorDrawable is built.
        java.lang.Integer librarySelectedItemOverlayBackgroundColorFiRichieBooklibraryuiBinding = null;
        int bookListItemAuthorColor = 0;

        // 0x242 is 0x200 | 0x40 | 0x2: the title color is read on full invalidation or on a
        // bookListItemTitleColor or color provider change.
        if ((dirtyFlags & 0x242L) != 0) {

                // Only this block registers the color provider; the 0x222 and 0x282 blocks read it
                // without calling updateRegistration.
                updateRegistration(1, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                // read fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookListItemTitleColor()
                bookListItemTitleColor = ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookListItemTitleColor());
        }
        // 0x222 is 0x200 | 0x20 | 0x2.
        if ((dirtyFlags & 0x222L) != 0) {

                // read fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getLibrarySelectedItemOverlayBackgroundColor()
                librarySelectedItemOverlayBackgroundColorFiRichieBooklibraryuiBinding = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getLibrarySelectedItemOverlayBackgroundColor();
        }
        // 0x282 is 0x200 | 0x80 | 0x2.
        if ((dirtyFlags & 0x282L) != 0) {

                // read fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookListItemAuthorColor()
                bookListItemAuthorColor = ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookListItemAuthorColor());
        }
        // 0x211 is 0x200 | 0x10 | 0x1; only this block registers the font provider, so the
        // title-font block below reads without registering.
        if ((dirtyFlags & 0x211L) != 0) {

                updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                // read fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getBookListItemAuthorFont()
                bookListItemAuthorFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getBookListItemAuthorFont();
        }
        // 0x304 is 0x200 | 0x100 | 0x4.
        if ((dirtyFlags & 0x304L) != 0) {

                // Registers the drawable provider in slot 2, the id that onFieldChange routes to
                // the drawable handler.
                updateRegistration(2, fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE);
                // read fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getBorderBackground()
                borderBackground = fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getBorderBackground();
        }
        // 0x209 is 0x200 | 0x8 | 0x1. Example: a title-font change sets 0x8, which hits only this
        // mask and the matching write.
        if ((dirtyFlags & 0x209L) != 0) {

                // read fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getBookListItemTitleFont()
                bookListItemTitleFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getBookListItemTitleFont();
        }
        // The write phase uses the same masks as the reads, so each view gets only a value that
        // was read in this pass.
        if ((dirtyFlags & 0x282L) != 0) {

            this.bookListItemAuthor.setTextColor(bookListItemAuthorColor);
        }
        if ((dirtyFlags & 0x211L) != 0) {

            this.bookListItemAuthor.setTypeface(bookListItemAuthorFont);
        }
        if ((dirtyFlags & 0x242L) != 0) {

            this.bookListItemTitle.setTextColor(bookListItemTitleColor);
        }
        if ((dirtyFlags & 0x209L) != 0) {

            this.bookListItemTitle.setTypeface(bookListItemTitleFont);
        }
        if ((dirtyFlags & 0x222L) != 0) {

            // A new ColorDrawable is built on each pass where 0x222 hits, which means the overlay
            // background object is replaced each time.
            this.booklibraryuiBookListItemCoverSelectedOverlay.setBackground(new android.graphics.drawable.ColorDrawable(librarySelectedItemOverlayBackgroundColorFiRichieBooklibraryuiBinding));
        }
        if ((dirtyFlags & 0x304L) != 0) {

            // The border drawable goes on mboundView1, the RelativeLayout in slot 1.
            this.mboundView1.setBackground(borderBackground);
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): font
        flag 1 (0x2L): color
        flag 2 (0x4L): drawable
        flag 3 (0x8L): bookListItemTitleFont
        flag 4 (0x10L): bookListItemAuthorFont
        flag 5 (0x20L): librarySelectedItemOverlayBackgroundColor
        flag 6 (0x40L): bookListItemTitleColor
        flag 7 (0x80L): bookListItemAuthorColor
        flag 8 (0x100L): borderBackground
        flag 9 (0x200L): null
    flag mapping end*/
}
