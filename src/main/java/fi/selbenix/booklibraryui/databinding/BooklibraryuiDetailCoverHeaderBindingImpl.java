/*
 * Styles the book-detail cover header from four shared provider singletons: ColorProvider,
 * DrawableProvider, FontProvider and ColorStateListProvider. The constructor finds the views in
 * the inflated tree, clears their lookup tags and calls invalidateAll, so the first
 * executeBindings pass applies every value. After that, each provider change reaches
 * onFieldChange. It sets one bit in mDirtyFlags for the changed property, or the provider's own
 * bit when the whole provider changed. executeBindings copies and clears those bits under the lock
 * on this. Outside the lock it reads only the provider values whose masks are hit and writes them
 * into the matching views.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.R;

/**
 * The named view fields assigned in the private constructor are inherited, since this class does
 * not declare them. This subclass adds the id-less views and the dirty-bit bookkeeping, and it
 * holds no layout variables of its own.
 */
public class BooklibraryuiDetailCoverHeaderBindingImpl extends BooklibraryuiDetailCoverHeaderBinding  {

    /**
     * A null value means mapBindings resolves no include by layout tag. The progress overlay is
     * found at slot 28 through its id and is bound by hand in the private constructor.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps a view id to its slot in the bindings array. Views placed through this table fill slots
     * 28 to 42, and the size of 43 passed to mapBindings is one past the highest slot.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot 28 holds the root of the progress overlay. The private constructor wraps that view
        // with BooklibraryuiProgressOverlayBinding.bind instead of casting it.
        sViewsWithIds.put(R.id.booklibraryui_progress_overlay, 28);
        sViewsWithIds.put(R.id.bookDetailsBlurredCover, 29);
        sViewsWithIds.put(R.id.booklibraryuiDetailTitleAuthorTopContainer, 30);
        sViewsWithIds.put(R.id.bookDetailsCoverArtContainer, 31);
        sViewsWithIds.put(R.id.booklibraryuiDetailDownloadReviewContainer, 32);
        sViewsWithIds.put(R.id.booklibraryuiDetailSecondaryContainer, 33);
        sViewsWithIds.put(R.id.booklibraryuiDetailSecondaryDownloadButton, 34);
        sViewsWithIds.put(R.id.booklibraryuiDetailSecondaryDownloadButtonBackground, 35);
        sViewsWithIds.put(R.id.booklibraryuiDetailSecondaryReadingListButton, 36);
        sViewsWithIds.put(R.id.booklibraryuiDetailSecondaryReadingListButtonBackground, 37);
        sViewsWithIds.put(R.id.booklibraryuiDetailSecondaryRateButton, 38);
        sViewsWithIds.put(R.id.booklibraryuiDetailSecondaryRateButtonBackground, 39);
        sViewsWithIds.put(R.id.booklibraryuiDetailReviewCountContainer, 40);
        sViewsWithIds.put(R.id.booklibraryuiDetailReviewCountStars, 41);
        sViewsWithIds.put(R.id.booklibraryuiDetailTitleAuthorBottomContainer, 42);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    /**
     * mboundView11, together with mboundView14, mboundView5 and mboundView8, gets the buttonTitle
     * color state list through BindingStaticProvider.setImageViewStateTint.
     */
    @NonNull
    private final android.widget.ImageView mboundView11;
    @NonNull
    private final android.widget.ImageView mboundView14;
    /**
     * Shows the detailSecondaryDownload drawable, which is set again whenever bit 17, its provider
     * bit 1 or bit 26 is dirty.
     */
    @NonNull
    private final android.widget.ImageView mboundView19;
    @NonNull
    private final android.widget.FrameLayout mboundView2;
    @NonNull
    private final android.widget.ImageView mboundView5;
    /**
     * mboundView6 and mboundView9 take both the buttonTitle text colors and the detailButtonFont
     * typeface, the same as the two named button texts.
     */
    @NonNull
    private final android.widget.TextView mboundView6;
    @NonNull
    private final android.widget.ImageView mboundView8;
    @NonNull
    private final android.widget.TextView mboundView9;

    /**
     * mapBindings walks the root's view tree into a 43-slot array. Views from the id table go to
     * slots 28 to 42, and the other bound views go to their own lower slots. A slot whose view is
     * absent stays null, which is why slot 28 is null-checked before binding.
     */
    public BooklibraryuiDetailCoverHeaderBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 43, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiDetailCoverHeaderBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 4 is the count of observed local fields, ids 0 to 3, matching the cases in
        // onFieldChange and the ids used with updateRegistration. The casts must follow the parent
        // constructor's parameter order, so a slot that moves needs its index changed here too.
        // The overlay slot is checked first, so a missing overlay leaves that field null instead
        // of reaching bind.
        super(bindingComponent, root, 4
            , (android.widget.ImageView) bindings[29]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.LinearLayout) bindings[31]
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.TextView) bindings[12]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.TextView) bindings[15]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.TextView) bindings[16]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[32]
            , (android.widget.TextView) bindings[27]
            , (android.widget.TextView) bindings[26]
            , (android.widget.LinearLayout) bindings[40]
            , (android.widget.LinearLayout) bindings[41]
            , (android.widget.LinearLayout) bindings[33]
            , (android.widget.LinearLayout) bindings[34]
            , (android.widget.LinearLayout) bindings[35]
            , (android.widget.TextView) bindings[20]
            , (android.widget.ProgressBar) bindings[18]
            , (android.widget.LinearLayout) bindings[38]
            , (android.widget.LinearLayout) bindings[39]
            , (android.widget.TextView) bindings[24]
            , (android.widget.ImageView) bindings[23]
            , (android.widget.TextView) bindings[25]
            , (android.widget.LinearLayout) bindings[36]
            , (android.widget.LinearLayout) bindings[37]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.TextView) bindings[22]
            , (android.widget.LinearLayout) bindings[42]
            , (android.widget.LinearLayout) bindings[30]
            , bindings[28] != null ? BooklibraryuiProgressOverlayBinding.bind((android.view.View) bindings[28]) : null
            , (android.widget.FrameLayout) bindings[17]
            );
        // Clearing each tag drops the lookup marker that mapBindings used to find the view, which
        // leaves the view tag free once lookup is done.
        this.bookDetailsCover.setTag(null);
        this.bookDetailsCoverGradient.setTag(null);
        this.bookDetailsEditionButton.setTag(null);
        this.bookDetailsEditionButtonText.setTag(null);
        this.bookDetailsEpub3Button.setTag(null);
        this.bookDetailsEpub3ButtonText.setTag(null);
        this.bookDetailsListenButton.setTag(null);
        this.bookDetailsReadButton.setTag(null);
        this.bookDetailsUpcomingTitle.setTag(null);
        this.booklibraryuiDetailHeaderDescription.setTag(null);
        this.booklibraryuiDetailReviewCount.setTag(null);
        this.booklibraryuiDetailSecondaryDownloadButtonLabel.setTag(null);
        this.booklibraryuiDetailSecondaryProgress.setTag(null);
        this.booklibraryuiDetailSecondaryRateButtonContentLabel.setTag(null);
        this.booklibraryuiDetailSecondaryRateButtonIcon.setTag(null);
        this.booklibraryuiDetailSecondaryRateButtonLabel.setTag(null);
        this.booklibraryuiDetailSecondaryReadingListButtonImage.setTag(null);
        this.booklibraryuiDetailSecondaryReadingListButtonLabel.setTag(null);
        this.booklibraryuiSecondaryGradient.setTag(null);
        // The id-less views are cast from their slots only after the parent constructor returns,
        // because only this class declares them. Each cast assumes the layout still has that view
        // type at that slot.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView11 = (android.widget.ImageView) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView14 = (android.widget.ImageView) bindings[14];
        this.mboundView14.setTag(null);
        this.mboundView19 = (android.widget.ImageView) bindings[19];
        this.mboundView19.setTag(null);
        this.mboundView2 = (android.widget.FrameLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView5 = (android.widget.ImageView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView8 = (android.widget.ImageView) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (android.widget.TextView) bindings[9];
        this.mboundView9.setTag(null);
        // Stores this binding on the root view so the binding can be found from the view later.
        setRootTag(root);
        // Schedules the first pass. The all-ones start value of mDirtyFlags is replaced here by
        // bit 26 alone, which still hits every mask in executeBindings.
        invalidateAll();
    }

    /**
     * Forces a full refresh. The next executeBindings rereads every provider value and
     * re-registers all four providers, because each updateRegistration call sits in a block whose
     * mask contains bit 26.
     */
    @Override
    public void invalidateAll() {
        // The lock on this guards mDirtyFlags, because the change handlers and executeBindings
        // also write that word.
        synchronized(this) {
                // Assigns rather than ORs. Bit 26 alone is enough because every mask in
                // executeBindings includes it; for example, 0x4010002 is bit 26 plus bits 16 and 1.
                mDirtyFlags = 0x4000000L;
        }
        // Called outside the lock. It asks the base class to schedule executeBindings instead of
        // running the bindings here.
        requestRebind();
    }

    /**
     * Reads the dirty word under the same lock its writers use. Once executeBindings has zeroed
     * the word, this returns false until another provider change sets a bit.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts any variable id and value, stores nothing and returns true. No layout variable feeds
     * this binding, so a call here changes no view.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    /**
     * Sends a provider change to its handler by localFieldId, the id given to updateRegistration:
     * 0 ColorProvider, 1 DrawableProvider, 2 FontProvider, 3 ColorStateListProvider. The object is
     * cast without a check, so each id has to arrive with its own provider type.
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
            case 1 :
                return onChangeDrawableProviderINSTANCE((fi.selbenix.booklibraryui.binding.DrawableProvider) object, fieldId);
            case 2 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
            case 3 :
                return onChangeColorStateListProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorStateListProvider) object, fieldId);
        }
        // Any other local id returns false, which leaves the dirty word untouched and asks for no
        // rebind.
        return false;
    }
    /**
     * Maps each watched ColorProvider property id to one dirty bit and returns true. An unlisted
     * property returns false and causes no rebind. For example, BR.accentColor sets 0x800. In the
     * next pass only the mask 0x4000801 contains bit 11, so only setLinkTextColor on the
     * description runs.
     */
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider colorProviderINSTANCE, int fieldId) {
        // BR._all means the whole provider changed, and it sets that provider's bit, here bit 0,
        // which every mask reading one of its fields includes.
        if (fieldId == BR._all) {
            // Every handler ORs its bit in under the lock, so bits from several changes add up
            // until the next executeBindings takes them all at once.
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.bookCoverLoadingBackgroundColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.detailUpcomingTitleColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.secondaryButtonTextColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.secondaryButtonTintUnselectedColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.secondaryButtonTintSelectedColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == BR.detailReviewCountColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == BR.bookDetailsTextColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        else if (fieldId == BR.accentColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }
    /**
     * Maps DrawableProvider properties to bits 12 through 18, plus provider-wide bit 1. For
     * example, BR.buttonSelector sets 0x2000, which only the mask 0x4002002 matches. That one
     * block resets the background of all four main buttons.
     */
    private boolean onChangeDrawableProviderINSTANCE(fi.selbenix.booklibraryui.binding.DrawableProvider drawableProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.detailCoverBackgroundGradient) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        else if (fieldId == BR.buttonSelector) {
            synchronized(this) {
                    mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        else if (fieldId == BR.detailSecondaryGradient) {
            synchronized(this) {
                    mDirtyFlags |= 0x4000L;
            }
            return true;
        }
        else if (fieldId == BR.circleShape) {
            synchronized(this) {
                    mDirtyFlags |= 0x8000L;
            }
            return true;
        }
        else if (fieldId == BR.circularProgress) {
            synchronized(this) {
                    mDirtyFlags |= 0x10000L;
            }
            return true;
        }
        else if (fieldId == BR.detailSecondaryDownload) {
            synchronized(this) {
                    mDirtyFlags |= 0x20000L;
            }
            return true;
        }
        else if (fieldId == BR.detailSecondaryReadingList) {
            synchronized(this) {
                    mDirtyFlags |= 0x40000L;
            }
            return true;
        }
        return false;
    }
    /**
     * Maps FontProvider properties to bits 19 through 24, plus provider-wide bit 2. For example,
     * BR.detailDescriptionFont sets 0x1000000. Since 0x1000000 & 0x5000004 is nonzero and no other
     * mask has bit 24, only the description typeface is applied again.
     */
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider fontProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.detailButtonFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x80000L;
            }
            return true;
        }
        else if (fieldId == BR.detailUpcomingTitleFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x100000L;
            }
            return true;
        }
        else if (fieldId == BR.detailSecondaryButtonFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x200000L;
            }
            return true;
        }
        else if (fieldId == BR.detailSecondaryButtonContentFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x400000L;
            }
            return true;
        }
        else if (fieldId == BR.detailReviewCountFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x800000L;
            }
            return true;
        }
        else if (fieldId == BR.detailDescriptionFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000000L;
            }
            return true;
        }
        return false;
    }
    /**
     * ColorStateListProvider has one watched property, buttonTitle, on bit 25 next to its provider
     * bit 3. Both bits are in the single mask 0x6000008, so a buttonTitle change and a
     * whole-provider change have the same effect.
     */
    private boolean onChangeColorStateListProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorStateListProvider colorStateListProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.buttonTitle) {
            synchronized(this) {
                    mDirtyFlags |= 0x2000000L;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs in two phases against one snapshot of the dirty bits. First it reads each needed
     * provider value into a local, then it writes those locals into views. Each write block tests
     * the same mask as the read block that fills its local, so a view never gets the null or 0 a
     * local starts with unless the provider returned it.
     */
    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // The copy and the zeroing happen under the lock, and the pass then works from the copy. A
        // change that arrives mid-pass therefore sets a fresh bit for the next pass instead of
        // being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.graphics.drawable.RotateDrawable circularProgressDrawableProviderINSTANCE = null;
        android.graphics.Typeface detailReviewCountFontFontProviderINSTANCE = null;
        int accentColorColorProviderINSTANCE = 0;
        java.lang.Integer bookCoverLoadingBackgroundColorColorProviderINSTANCE = null;
        android.graphics.Typeface detailSecondaryButtonFontFontProviderINSTANCE = null;
        android.graphics.drawable.StateListDrawable detailSecondaryDownloadDrawableProviderINSTANCE = null;
        android.graphics.Typeface detailUpcomingTitleFontFontProviderINSTANCE = null;
        int secondaryButtonTintSelectedColorColorProviderINSTANCE = 0;
        android.graphics.drawable.StateListDrawable detailSecondaryReadingListDrawableProviderINSTANCE = null;
        android.content.res.ColorStateList buttonTitleColorStateListProviderINSTANCE = null;
        int detailReviewCountColorColorProviderINSTANCE = 0;
        int secondaryButtonTintUnselectedColorColorProviderINSTANCE = 0;
        android.graphics.Typeface detailDescriptionFontFontProviderINSTANCE = null;
        android.graphics.Typeface detailSecondaryButtonContentFontFontProviderINSTANCE = null;
        android.graphics.Typeface detailButtonFontFontProviderINSTANCE = null;
        android.graphics.drawable.StateListDrawable buttonSelectorDrawableProviderINSTANCE = null;
        int secondaryButtonTextColorColorProviderINSTANCE = 0;
        android.graphics.drawable.GradientDrawable circleShapeDrawableProviderINSTANCE = null;
        int detailUpcomingTitleColorColorProviderINSTANCE = 0;
        android.graphics.drawable.GradientDrawable detailSecondaryGradientDrawableProviderINSTANCE = null;
        android.graphics.drawable.GradientDrawable detailCoverBackgroundGradientDrawableProviderINSTANCE = null;
        int bookDetailsTextColorColorProviderINSTANCE = 0;

        // The first phase reads every value whose bit is set, and the phase after "batch finished"
        // applies them. Each mask is bit 26 ORed with the field bit and its provider's bit; for
        // example, 0x4000000 | 0x10000 | 0x2 = 0x4010002 for circularProgress.
        if ((dirtyFlags & 0x4010002L) != 0) {

                // Subscribes to DrawableProvider.INSTANCE under local id 1, so its change notices
                // come back to onFieldChange case 1. This call sits only in the circularProgress
                // block. Its mask 0x4010002 has bit 26 and provider bit 1, so registration runs on
                // a full refresh and on a whole-provider change.
                updateRegistration(1, fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE);
                // read DrawableProvider.INSTANCE.circularProgress
                circularProgressDrawableProviderINSTANCE = fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getCircularProgress();
        }
        if ((dirtyFlags & 0x4800004L) != 0) {

                // Registers FontProvider under local id 2. Every FontProvider mask contains bits
                // 26 and 2, as 0x4800004 does, so any full or provider-wide pass that reads fonts
                // also runs this registration.
                updateRegistration(2, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                // read FontProvider.INSTANCE.detailReviewCountFont
                detailReviewCountFontFontProviderINSTANCE = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailReviewCountFont();
        }
        if ((dirtyFlags & 0x4000801L) != 0) {

                // Registers ColorProvider under local id 0. safeUnbox turns the boxed Integer from
                // getAccentColor into an int, giving 0 when it is null.
                updateRegistration(0, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                // read ColorProvider.INSTANCE.accentColor
                accentColorColorProviderINSTANCE = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getAccentColor());
        }
        // No registration is needed here. Mask 0x4000011 shares bits 26 and 0 with the accentColor
        // block, so on those bits ColorProvider was registered just above. Bit 4 alone can only be
        // set by a ColorProvider notice, and that notice needs an existing registration.
        if ((dirtyFlags & 0x4000011L) != 0) {

                // read ColorProvider.INSTANCE.bookCoverLoadingBackgroundColor
                bookCoverLoadingBackgroundColorColorProviderINSTANCE = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookCoverLoadingBackgroundColor();
        }
        if ((dirtyFlags & 0x4200004L) != 0) {

                // read FontProvider.INSTANCE.detailSecondaryButtonFont
                detailSecondaryButtonFontFontProviderINSTANCE = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailSecondaryButtonFont();
        }
        if ((dirtyFlags & 0x4020002L) != 0) {

                // read DrawableProvider.INSTANCE.detailSecondaryDownload
                detailSecondaryDownloadDrawableProviderINSTANCE = fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getDetailSecondaryDownload();
        }
        if ((dirtyFlags & 0x4100004L) != 0) {

                // read FontProvider.INSTANCE.detailUpcomingTitleFont
                detailUpcomingTitleFontFontProviderINSTANCE = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailUpcomingTitleFont();
        }
        // This selected tint, bit 8, ends up as the text color of the rate button's content label.
        // The rate icon takes the unselected tint read further down instead.
        if ((dirtyFlags & 0x4000101L) != 0) {

                // read ColorProvider.INSTANCE.secondaryButtonTintSelectedColor
                secondaryButtonTintSelectedColorColorProviderINSTANCE = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getSecondaryButtonTintSelectedColor());
        }
        if ((dirtyFlags & 0x4040002L) != 0) {

                // read DrawableProvider.INSTANCE.detailSecondaryReadingList
                detailSecondaryReadingListDrawableProviderINSTANCE = fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getDetailSecondaryReadingList();
        }
        // 0x6000008 is bit 26 plus bits 25 and 3. A buttonTitle change therefore restyles the button
        // label texts and the unnamed icon tints together.
        if ((dirtyFlags & 0x6000008L) != 0) {

                // Registers ColorStateListProvider under local id 3. This is the only block that
                // reads that provider, so it is also where the subscription is made.
                updateRegistration(3, fi.selbenix.booklibraryui.binding.ColorStateListProvider.INSTANCE);
                // read ColorStateListProvider.INSTANCE.buttonTitle
                buttonTitleColorStateListProviderINSTANCE = fi.selbenix.booklibraryui.binding.ColorStateListProvider.INSTANCE.getButtonTitle();
        }
        if ((dirtyFlags & 0x4000201L) != 0) {

                // read ColorProvider.INSTANCE.detailReviewCountColor
                detailReviewCountColorColorProviderINSTANCE = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getDetailReviewCountColor());
        }
        if ((dirtyFlags & 0x4000081L) != 0) {

                // read ColorProvider.INSTANCE.secondaryButtonTintUnselectedColor
                secondaryButtonTintUnselectedColorColorProviderINSTANCE = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getSecondaryButtonTintUnselectedColor());
        }
        // Font masks follow one pattern. 0x5000004 is bit 26 (0x4000000), plus bit 24 for
        // detailDescriptionFont (0x1000000), plus FontProvider bit 2 (0x4).
        if ((dirtyFlags & 0x5000004L) != 0) {

                // read FontProvider.INSTANCE.detailDescriptionFont
                detailDescriptionFontFontProviderINSTANCE = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailDescriptionFont();
        }
        if ((dirtyFlags & 0x4400004L) != 0) {

                // read FontProvider.INSTANCE.detailSecondaryButtonContentFont
                detailSecondaryButtonContentFontFontProviderINSTANCE = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailSecondaryButtonContentFont();
        }
        if ((dirtyFlags & 0x4080004L) != 0) {

                // read FontProvider.INSTANCE.detailButtonFont
                detailButtonFontFontProviderINSTANCE = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailButtonFont();
        }
        // secondaryButtonTextColor, bit 6, is applied to the download, rate and reading-list
        // labels together.
        if ((dirtyFlags & 0x4000041L) != 0) {

                // read ColorProvider.INSTANCE.secondaryButtonTextColor
                secondaryButtonTextColorColorProviderINSTANCE = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getSecondaryButtonTextColor());
        }
        if ((dirtyFlags & 0x4002002L) != 0) {

                // read DrawableProvider.INSTANCE.buttonSelector
                buttonSelectorDrawableProviderINSTANCE = fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getButtonSelector();
        }
        if ((dirtyFlags & 0x4008002L) != 0) {

                // read DrawableProvider.INSTANCE.circleShape
                circleShapeDrawableProviderINSTANCE = fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getCircleShape();
        }
        if ((dirtyFlags & 0x4000021L) != 0) {

                // read ColorProvider.INSTANCE.detailUpcomingTitleColor
                detailUpcomingTitleColorColorProviderINSTANCE = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getDetailUpcomingTitleColor());
        }
        if ((dirtyFlags & 0x4004002L) != 0) {

                // read DrawableProvider.INSTANCE.detailSecondaryGradient
                detailSecondaryGradientDrawableProviderINSTANCE = fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getDetailSecondaryGradient();
        }
        if ((dirtyFlags & 0x4001002L) != 0) {

                // read DrawableProvider.INSTANCE.detailCoverBackgroundGradient
                detailCoverBackgroundGradientDrawableProviderINSTANCE = fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getDetailCoverBackgroundGradient();
        }
        if ((dirtyFlags & 0x4000401L) != 0) {

                // read ColorProvider.INSTANCE.bookDetailsTextColor
                bookDetailsTextColorColorProviderINSTANCE = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookDetailsTextColor());
        }
        // batch finished
        if ((dirtyFlags & 0x4000011L) != 0) {

            // A new ColorDrawable wraps the loading background color on each pass where bit 4, bit
            // 0 or bit 26 is set.
            this.bookDetailsCover.setBackground((android.graphics.drawable.Drawable) (new android.graphics.drawable.ColorDrawable(bookCoverLoadingBackgroundColorColorProviderINSTANCE)));
        }
        if ((dirtyFlags & 0x4001002L) != 0) {

            this.bookDetailsCoverGradient.setBackground((android.graphics.drawable.Drawable) detailCoverBackgroundGradientDrawableProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4002002L) != 0) {

            // All four main buttons get the same object that getButtonSelector returned in this
            // pass.
            this.bookDetailsEditionButton.setBackground((android.graphics.drawable.Drawable) buttonSelectorDrawableProviderINSTANCE);
            this.bookDetailsEpub3Button.setBackground((android.graphics.drawable.Drawable) buttonSelectorDrawableProviderINSTANCE);
            this.bookDetailsListenButton.setBackground((android.graphics.drawable.Drawable) buttonSelectorDrawableProviderINSTANCE);
            this.bookDetailsReadButton.setBackground((android.graphics.drawable.Drawable) buttonSelectorDrawableProviderINSTANCE);
        }
        if ((dirtyFlags & 0x6000008L) != 0) {

            // One ColorStateList colors the two named button texts and the id-less mboundView6 and
            // mboundView9. The four id-less images get the same list through
            // setImageViewStateTint.
            this.bookDetailsEditionButtonText.setTextColor(buttonTitleColorStateListProviderINSTANCE);
            this.bookDetailsEpub3ButtonText.setTextColor(buttonTitleColorStateListProviderINSTANCE);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewStateTint(this.mboundView11, buttonTitleColorStateListProviderINSTANCE);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewStateTint(this.mboundView14, buttonTitleColorStateListProviderINSTANCE);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewStateTint(this.mboundView5, buttonTitleColorStateListProviderINSTANCE);
            this.mboundView6.setTextColor(buttonTitleColorStateListProviderINSTANCE);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewStateTint(this.mboundView8, buttonTitleColorStateListProviderINSTANCE);
            this.mboundView9.setTextColor(buttonTitleColorStateListProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4080004L) != 0) {

            // detailButtonFont goes to the same four text views that take the buttonTitle colors,
            // but it is driven by its own bit 19.
            this.bookDetailsEditionButtonText.setTypeface(detailButtonFontFontProviderINSTANCE);
            this.bookDetailsEpub3ButtonText.setTypeface(detailButtonFontFontProviderINSTANCE);
            this.mboundView6.setTypeface(detailButtonFontFontProviderINSTANCE);
            this.mboundView9.setTypeface(detailButtonFontFontProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4000021L) != 0) {

            this.bookDetailsUpcomingTitle.setTextColor(detailUpcomingTitleColorColorProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4100004L) != 0) {

            // The upcoming title's color (bit 5) and typeface (bit 20) sit under separate masks,
            // so a font change does not apply the color again.
            this.bookDetailsUpcomingTitle.setTypeface(detailUpcomingTitleFontFontProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4000401L) != 0) {

            // The description takes three values under three masks: bookDetailsTextColor for its
            // text, accentColor for links and detailDescriptionFont for its typeface.
            this.booklibraryuiDetailHeaderDescription.setTextColor(bookDetailsTextColorColorProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4000801L) != 0) {

            this.booklibraryuiDetailHeaderDescription.setLinkTextColor(accentColorColorProviderINSTANCE);
        }
        if ((dirtyFlags & 0x5000004L) != 0) {

            this.booklibraryuiDetailHeaderDescription.setTypeface(detailDescriptionFontFontProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4000201L) != 0) {

            this.booklibraryuiDetailReviewCount.setTextColor(detailReviewCountColorColorProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4800004L) != 0) {

            this.booklibraryuiDetailReviewCount.setTypeface(detailReviewCountFontFontProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4000041L) != 0) {

            this.booklibraryuiDetailSecondaryDownloadButtonLabel.setTextColor(secondaryButtonTextColorColorProviderINSTANCE);
            this.booklibraryuiDetailSecondaryRateButtonLabel.setTextColor(secondaryButtonTextColorColorProviderINSTANCE);
            this.booklibraryuiDetailSecondaryReadingListButtonLabel.setTextColor(secondaryButtonTextColorColorProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4200004L) != 0) {

            this.booklibraryuiDetailSecondaryDownloadButtonLabel.setTypeface(detailSecondaryButtonFontFontProviderINSTANCE);
            this.booklibraryuiDetailSecondaryRateButtonLabel.setTypeface(detailSecondaryButtonFontFontProviderINSTANCE);
            this.booklibraryuiDetailSecondaryReadingListButtonLabel.setTypeface(detailSecondaryButtonFontFontProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4008002L) != 0) {

            // The secondary progress bar gets circleShape as its background and circularProgress
            // as its progress drawable. They are on bits 15 and 16, so either one can change
            // alone.
            this.booklibraryuiDetailSecondaryProgress.setBackground((android.graphics.drawable.Drawable) circleShapeDrawableProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4010002L) != 0) {

            this.booklibraryuiDetailSecondaryProgress.setProgressDrawable(circularProgressDrawableProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4000101L) != 0) {

            this.booklibraryuiDetailSecondaryRateButtonContentLabel.setTextColor(secondaryButtonTintSelectedColorColorProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4400004L) != 0) {

            this.booklibraryuiDetailSecondaryRateButtonContentLabel.setTypeface(detailSecondaryButtonContentFontFontProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4000081L) != 0) {

            // The rate icon takes the unselected tint as a plain int through setImageViewTint,
            // while the content label beside it uses the selected color.
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.booklibraryuiDetailSecondaryRateButtonIcon, secondaryButtonTintUnselectedColorColorProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4040002L) != 0) {

            // The reading-list image and the id-less mboundView19 take the
            // detailSecondaryReadingList and detailSecondaryDownload drawables, on bits 18 and 17.
            this.booklibraryuiDetailSecondaryReadingListButtonImage.setImageDrawable(detailSecondaryReadingListDrawableProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4004002L) != 0) {

            this.booklibraryuiSecondaryGradient.setBackground((android.graphics.drawable.Drawable) detailSecondaryGradientDrawableProviderINSTANCE);
        }
        if ((dirtyFlags & 0x4020002L) != 0) {

            // This is the last write of the pass. Nothing here touches mDirtyFlags, so bits set by
            // notices during the pass stay set for the next rebind.
            this.mboundView19.setImageDrawable(detailSecondaryDownloadDrawableProviderINSTANCE);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): colorProvider.INSTANCE.all
        flag 1 (0x2L): drawableProvider.INSTANCE.all
        flag 2 (0x4L): fontProvider.INSTANCE.all
        flag 3 (0x8L): colorStateListProvider.INSTANCE.all
        flag 4 (0x10L): colorProvider.INSTANCE.bookCoverLoadingBackgroundColor
        flag 5 (0x20L): colorProvider.INSTANCE.detailUpcomingTitleColor
        flag 6 (0x40L): colorProvider.INSTANCE.secondaryButtonTextColor
        flag 7 (0x80L): colorProvider.INSTANCE.secondaryButtonTintUnselectedColor
        flag 8 (0x100L): colorProvider.INSTANCE.secondaryButtonTintSelectedColor
        flag 9 (0x200L): colorProvider.INSTANCE.detailReviewCountColor
        flag 10 (0x400L): colorProvider.INSTANCE.bookDetailsTextColor
        flag 11 (0x800L): colorProvider.INSTANCE.accentColor
        flag 12 (0x1000L): drawableProvider.INSTANCE.detailCoverBackgroundGradient
        flag 13 (0x2000L): drawableProvider.INSTANCE.buttonSelector
        flag 14 (0x4000L): drawableProvider.INSTANCE.detailSecondaryGradient
        flag 15 (0x8000L): drawableProvider.INSTANCE.circleShape
        flag 16 (0x10000L): drawableProvider.INSTANCE.circularProgress
        flag 17 (0x20000L): drawableProvider.INSTANCE.detailSecondaryDownload
        flag 18 (0x40000L): drawableProvider.INSTANCE.detailSecondaryReadingList
        flag 19 (0x80000L): fontProvider.INSTANCE.detailButtonFont
        flag 20 (0x100000L): fontProvider.INSTANCE.detailUpcomingTitleFont
        flag 21 (0x200000L): fontProvider.INSTANCE.detailSecondaryButtonFont
        flag 22 (0x400000L): fontProvider.INSTANCE.detailSecondaryButtonContentFont
        flag 23 (0x800000L): fontProvider.INSTANCE.detailReviewCountFont
        flag 24 (0x1000000L): fontProvider.INSTANCE.detailDescriptionFont
        flag 25 (0x2000000L): colorStateListProvider.INSTANCE.buttonTitle
        flag 26 (0x4000000L): INSTANCE
    flag mapping end*/
}
