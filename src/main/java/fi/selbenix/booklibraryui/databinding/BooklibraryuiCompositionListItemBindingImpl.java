/*
 * Keeps the composition list item's typefaces, extra-info text color and title separator color in
 * step with FontProvider.INSTANCE and ColorProvider.INSTANCE. Change callbacks set bits in
 * mDirtyFlags. Bits 0x1 and 0x2 mean a whole provider changed, 0x4 through 0x200 each stand for
 * one property, and 0x400 means a full refresh. executeBindings snapshots and clears the bits,
 * reads each needed value, then writes the views, touching only groups whose mask meets a set bit.
 * The constructor ends with invalidateAll, so the first pass applies everything and registers both
 * providers.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.R;

public class BooklibraryuiCompositionListItemBindingImpl extends BooklibraryuiCompositionListItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Views 10 to 18 have no binding expressions and are located by id through this map; views 0
     * to 9 are located by their binding tags.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.compositionListItemBook, 10);
        sViewsWithIds.put(R.id.booklibraryuiCompositionFeatureGradient, 11);
        sViewsWithIds.put(R.id.compositionListItemTopContainer, 12);
        sViewsWithIds.put(R.id.compositionBlurredCover, 13);
        sViewsWithIds.put(R.id.compositionCoverGradient, 14);
        sViewsWithIds.put(R.id.compositionListItemCoverWrapper, 15);
        sViewsWithIds.put(R.id.compositionListItemCover, 16);
        sViewsWithIds.put(R.id.compositionListItemBookListTitleContainer, 17);
        sViewsWithIds.put(R.id.compositionListItemBookList, 18);
    }
    // dirty flags
    private long mDirtyFlags = -1L;

    /**
     * mapBindings fills 19 slots: slot 0 is the root ConstraintLayout, slots 1 to 9 the views with
     * bindings, and slots 10 to 18 the views listed in sViewsWithIds.
     */
    public BooklibraryuiCompositionListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }
    /**
     * The slots are cast in the parent constructor's parameter order, not slot order, so each
     * index must stay paired with its parameter.
     */
    private BooklibraryuiCompositionListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 2
            , (android.widget.FrameLayout) bindings[11]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[4]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.FrameLayout) bindings[14]
            , (android.view.View) bindings[10]
            , (androidx.recyclerview.widget.RecyclerView) bindings[18]
            , (android.widget.TextView) bindings[8]
            , (android.widget.LinearLayout) bindings[17]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.ImageView) bindings[16]
            , (androidx.cardview.widget.CardView) bindings[15]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[2]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.TextView) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[12]
            );
        // Only views 0 to 9 carried binding tags, so only their tags are cleared; the views found
        // by id keep their ids.
        this.booklibraryuiCompositionListItemBookAuthor.setTag(null);
        this.booklibraryuiCompositionListItemBookTitle.setTag(null);
        this.compositionListItemBookListTitle.setTag(null);
        this.compositionListItemContainer.setTag(null);
        this.compositionListItemDescriptionContainer.setTag(null);
        this.compositionListItemDescriptionText.setTag(null);
        this.compositionListItemExtraInfo.setTag(null);
        this.compositionListItemTitle.setTag(null);
        this.compositionListItemTitleSeparator.setTag(null);
        this.compositionListItemTitleSmall.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x400 alone is enough for a full pass because every apply mask includes it.
                mDirtyFlags = 0x400L;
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
        // Slot 0 is FontProvider.INSTANCE and slot 1 ColorProvider.INSTANCE; a true result makes
        // ViewDataBinding request a rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
            case 1 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
        }
        return false;
    }
    /**
     * Maps each font property to its own bit, 0x4 up to 0x80, with 0x1 for a whole-provider
     * change; unknown ids return false.
     */
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider fontProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        if (fieldId == BR.compositionItemTitleSmallFont) {
            synchronized (this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        if (fieldId == BR.compositionItemTitleFont) {
            synchronized (this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        if (fieldId == BR.compositionItemBookTitleFont) {
            synchronized (this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        if (fieldId == BR.compositionItemBookAuthorFont) {
            synchronized (this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        if (fieldId == BR.compositionItemDescriptionFont) {
            synchronized (this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        if (fieldId == BR.podcastEpisodeCountFont) {
            synchronized (this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    /**
     * The episode count color sets 0x100 and the border color 0x200, while 0x2 covers a
     * whole-provider change.
     */
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider colorProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        if (fieldId == BR.compositionItemPodcastEpisodeCountColor) {
            synchronized (this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        if (fieldId == BR.backgroundBorderColor) {
            synchronized (this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        // Taking and clearing the flags under the lock means changes made during this pass land in
        // mDirtyFlags for the next one.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Several locals of type FontProvider carry colorProviderINSTANCE names, so go by the
        // declared type.
        android.graphics.Typeface colorProviderINSTANCEGetCompositionItemTitleSmallFont = null;
        fi.selbenix.booklibraryui.binding.FontProvider colorProviderINSTANCE1 = null;
        fi.selbenix.booklibraryui.binding.ColorProvider colorProviderINSTANCE = null;
        android.graphics.Typeface colorProviderINSTANCEGetCompositionItemBookTitleFont = null;
        android.graphics.Typeface colorProviderINSTANCEGetCompositionItemDescriptionFont = null;
        android.graphics.Typeface colorProviderINSTANCEGetCompositionItemTitleFont = null;
        fi.selbenix.booklibraryui.binding.FontProvider colorProviderINSTANCE3 = null;
        android.graphics.Typeface colorProviderINSTANCEGetCompositionItemBookAuthorFont = null;
        // Stays 0 when its group is skipped, but it is only used behind the same 0x502 mask.
        int colorProviderINSTANCEGetCompositionItemPodcastEpisodeCountColorSafeUnbox = 0;
        fi.selbenix.booklibraryui.binding.FontProvider colorProviderINSTANCE5 = null;
        android.graphics.Typeface colorProviderINSTANCEGetPodcastEpisodeCountFont = null;
        java.lang.Integer colorProviderINSTANCEGetCompositionItemPodcastEpisodeCountColor = null;
        java.lang.Integer colorProviderINSTANCEGetBackgroundBorderColor = null;
        fi.selbenix.booklibraryui.binding.ColorProvider colorProviderINSTANCE7 = null;

        // Each apply mask is 0x400 plus one property bit and its provider bit. For example, 0x411
        // means full refresh, book title font or font provider changed.
        if ((dirtyFlags & 0x411L) != 0) {



                    // read FontProvider.INSTANCE
                    colorProviderINSTANCE1 = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE;
                    // The only FontProvider registration in this binding; because 0x400 is in this
                    // mask, it runs on the first full pass.
                    updateRegistration(0, colorProviderINSTANCE1);
                    // read FontProvider.INSTANCE.getCompositionItemBookTitleFont()
                    colorProviderINSTANCEGetCompositionItemBookTitleFont = colorProviderINSTANCE1.getCompositionItemBookTitleFont();
        }
        // 0x602 means full refresh, border color or color provider; only the title separator uses
        // it.
        if ((dirtyFlags & 0x602L) != 0) {



                    // read ColorProvider.INSTANCE
                    colorProviderINSTANCE7 = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE;
                    // The only ColorProvider registration here, also made on the first full pass,
                    // so that color changes reach onFieldChange.
                    updateRegistration(1, colorProviderINSTANCE7);
                    // read ColorProvider.INSTANCE.getBackgroundBorderColor()
                    colorProviderINSTANCEGetBackgroundBorderColor = colorProviderINSTANCE7.getBackgroundBorderColor();
        }
        // For example, a compositionItemTitleFont change sets 0x8. Of all the masks, only 0x409
        // contains that bit, so just the two views using the title font get a new typeface.
        if ((dirtyFlags & 0x405L) != 0) {



                    // read FontProvider.INSTANCE
                    colorProviderINSTANCE1 = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE;
                    // read FontProvider.INSTANCE.getCompositionItemTitleSmallFont()
                    colorProviderINSTANCEGetCompositionItemTitleSmallFont = colorProviderINSTANCE1.getCompositionItemTitleSmallFont();
        }
        // 0x441 means full refresh, description font or font provider.
        if ((dirtyFlags & 0x441L) != 0) {



                    // read FontProvider.INSTANCE
                    colorProviderINSTANCE1 = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE;
                    // read FontProvider.INSTANCE.getCompositionItemDescriptionFont()
                    colorProviderINSTANCEGetCompositionItemDescriptionFont = colorProviderINSTANCE1.getCompositionItemDescriptionFont();
        }
        // 0x409 means full refresh, title font or font provider; the one value feeds two views
        // below.
        if ((dirtyFlags & 0x409L) != 0) {



                    // read FontProvider.INSTANCE
                    colorProviderINSTANCE1 = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE;
                    // read FontProvider.INSTANCE.getCompositionItemTitleFont()
                    colorProviderINSTANCEGetCompositionItemTitleFont = colorProviderINSTANCE1.getCompositionItemTitleFont();
        }
        // 0x421 means full refresh, book author font or font provider.
        if ((dirtyFlags & 0x421L) != 0) {



                    // read FontProvider.INSTANCE
                    colorProviderINSTANCE3 = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE;
                    // read FontProvider.INSTANCE.getCompositionItemBookAuthorFont()
                    colorProviderINSTANCEGetCompositionItemBookAuthorFont = colorProviderINSTANCE3.getCompositionItemBookAuthorFont();
        }
        // 0x502 means full refresh, episode count color or color provider. safeUnbox turns a null
        // color into 0, so setTextColor always receives an int.
        if ((dirtyFlags & 0x502L) != 0) {

                    // read ColorProvider.INSTANCE
                    colorProviderINSTANCE = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE;
                    // read ColorProvider.INSTANCE.getCompositionItemPodcastEpisodeCountColor()
                    colorProviderINSTANCEGetCompositionItemPodcastEpisodeCountColor = colorProviderINSTANCE.getCompositionItemPodcastEpisodeCountColor();


                // read androidx.databinding.ViewDataBinding.safeUnbox(ColorProvider.INSTANCE.getCompositionItemPodcastEpisodeCountColor())
                colorProviderINSTANCEGetCompositionItemPodcastEpisodeCountColorSafeUnbox = androidx.databinding.ViewDataBinding.safeUnbox(colorProviderINSTANCEGetCompositionItemPodcastEpisodeCountColor);
        }
        // 0x481 means full refresh, episode count font or font provider. The extra-info view also
        // takes its color from the 0x502 group, so both providers drive that one view.
        if ((dirtyFlags & 0x481L) != 0) {



                    // read FontProvider.INSTANCE
                    colorProviderINSTANCE5 = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE;
                    // read FontProvider.INSTANCE.getPodcastEpisodeCountFont()
                    colorProviderINSTANCEGetPodcastEpisodeCountFont = colorProviderINSTANCE5.getPodcastEpisodeCountFont();
        }

        // All reads happen above and all writes here, so each view gets at most one call per
        // property per pass.
        if ((dirtyFlags & 0x421L) != 0) {

            this.booklibraryuiCompositionListItemBookAuthor.setTypeface(colorProviderINSTANCEGetCompositionItemBookAuthorFont);
        }
        if ((dirtyFlags & 0x411L) != 0) {

            this.booklibraryuiCompositionListItemBookTitle.setTypeface(colorProviderINSTANCEGetCompositionItemBookTitleFont);
        }
        // A FontProvider BR._all change sets 0x1. That bit hits all six font masks and neither
        // 0x502 nor 0x602, so every typeface is reapplied and no color is.
        if ((dirtyFlags & 0x409L) != 0) {

            this.compositionListItemBookListTitle.setTypeface(colorProviderINSTANCEGetCompositionItemTitleFont);
            this.compositionListItemTitle.setTypeface(colorProviderINSTANCEGetCompositionItemTitleFont);
        }
        if ((dirtyFlags & 0x441L) != 0) {

            this.compositionListItemDescriptionText.setTypeface(colorProviderINSTANCEGetCompositionItemDescriptionFont);
        }
        if ((dirtyFlags & 0x502L) != 0) {

            this.compositionListItemExtraInfo.setTextColor(colorProviderINSTANCEGetCompositionItemPodcastEpisodeCountColorSafeUnbox);
        }
        if ((dirtyFlags & 0x481L) != 0) {

            this.compositionListItemExtraInfo.setTypeface(colorProviderINSTANCEGetPodcastEpisodeCountFont);
        }
        if ((dirtyFlags & 0x602L) != 0) {

            // A new ColorDrawable is built on each pass that reaches this block.
            this.compositionListItemTitleSeparator.setBackground(new android.graphics.drawable.ColorDrawable(colorProviderINSTANCEGetBackgroundBorderColor));
        }
        if ((dirtyFlags & 0x405L) != 0) {

            this.compositionListItemTitleSmall.setTypeface(colorProviderINSTANCEGetCompositionItemTitleSmallFont);
        }
    }
}
