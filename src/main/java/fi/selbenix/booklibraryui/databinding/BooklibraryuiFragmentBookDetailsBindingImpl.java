/*
 * Binds the book details screen's views to the static INSTANCE objects of four style providers
 * (font, color state list, color, drawable) and drives five included sub-layout bindings. The
 * constructor maps 13 view slots from the inflated hierarchy, attaches the includes and calls
 * invalidateAll, which sets the full-refresh bit and schedules a rebind. Provider property changes
 * arrive through onFieldChange, which ORs one bit per property into mDirtyFlags under this
 * object's lock. executeBindings later takes and clears those bits, re-reads only the values whose
 * masks match, and applies them to the review button, description text, detail container and top
 * LinearLayout. It then runs the bindings of each include.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.R;

/**
 * mDirtyFlags holds one bit per change source. Bits 0x1 to 0x100 mark a whole object or include.
 * Bits 0x200 to 0x8000 mark single provider properties, and 0x10000 marks a full refresh. The
 * field starts as all ones, but the constructor's call to invalidateAll replaces that with
 * 0x10000.
 */
public class BooklibraryuiFragmentBookDetailsBindingImpl extends BooklibraryuiFragmentBookDetailsBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Thirteen slots, indices 0 to 12, shared by mapBindings and the casts in the private
        // constructor. This count must match the 13 passed at construction.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(13);
        // Slot 0 is the root ConstraintLayout. Its three includes land in slots 5, 8 and 9, paired
        // by position with the layout names and layout resources, so the three arrays must keep
        // the same order and length.
        sIncludes.setIncludes(0, 
            new String[] {"booklibraryui_custom_action_bar", "booklibraryui_loading_spinner_overlay", "booklibraryui_loading_error_overlay"},
            new int[] {5, 8, 9},
            new int[] {R.layout.booklibraryui_custom_action_bar, R.layout.booklibraryui_loading_spinner_overlay, R.layout.booklibraryui_loading_error_overlay});
        // Includes nested inside slot 1, the LinearLayout kept as mboundView1, go to slots 6 and
        // 7.
        sIncludes.setIncludes(1, 
            new String[] {"booklibraryui_detail_cover_header", "booklibraryui_loading_spinner"},
            new int[] {6, 7},
            new int[] {R.layout.booklibraryui_detail_cover_header, R.layout.booklibraryui_loading_spinner});
        // Views that are found by resource id take slots 10 to 12. The scroll view and the two
        // containers are only handed to the base class and are never updated in this class.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.booklibraryui_detail_scroll_view, 10);
        sViewsWithIds.put(R.id.bookDetailsSongsContainer, 11);
        sViewsWithIds.put(R.id.bookDetailsRelatedContainer, 12);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * Slot 1 view, kept only so executeBindings can give it the top background color.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView1;

    public BooklibraryuiFragmentBookDetailsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root and fills an Object[13] whose indices follow the tables built
        // in the static block.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiFragmentBookDetailsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 9 is the number of local observable ids, matching onFieldChange cases 0 to 8. The
        // cast order must follow the base constructor's parameter order, not the slot order.
        super(bindingComponent, root, 9
            , (android.widget.Button) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.LinearLayout) bindings[12]
            , (fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerBinding) bindings[7]
            , (android.widget.LinearLayout) bindings[11]
            , (fi.selbenix.booklibraryui.databinding.BooklibraryuiCustomActionBarBinding) bindings[5]
            , (fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerOverlayBinding) bindings[8]
            , (fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingErrorOverlayBinding) bindings[9]
            , (fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding) bindings[6]
            , (android.widget.ScrollView) bindings[10]
            );
        // Clears the tags left on these views after mapping has located them.
        this.bookDetailDescriptionReviewButton.setTag(null);
        this.bookDetailsDescription.setTag(null);
        this.bookDetailsDetailContainer.setTag(null);
        // Each include is tied to this binding as its parent, so its rebinds are driven from here.
        setContainedBinding(this.bookDetailsRelatedSpinner);
        setContainedBinding(this.booklibraryCustomActionBar);
        setContainedBinding(this.booklibraryuiBookDetailLoading);
        setContainedBinding(this.booklibraryuiBookDetailLoadingError);
        setContainedBinding(this.booklibraryuiDetailCoverHeaderContainer);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view.
        setRootTag(root);
        // Runs last so every field is assigned before the first rebind is scheduled. It also
        // overwrites the all-ones initial flags with 0x10000.
        invalidateAll();
    }

    /**
     * Bit 0x10000 appears in every mask tested in executeBindings, so the next pass re-reads every
     * provider value. Each include is invalidated too, and requestRebind schedules a single pass
     * for all of them.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment, not OR. Any bits already pending are covered because 0x10000
                // alone selects every block.
                mDirtyFlags = 0x10000L;
        }
        booklibraryCustomActionBar.invalidateAll();
        booklibraryuiDetailCoverHeaderContainer.invalidateAll();
        bookDetailsRelatedSpinner.invalidateAll();
        booklibraryuiBookDetailLoading.invalidateAll();
        booklibraryuiBookDetailLoadingError.invalidateAll();
        requestRebind();
    }

    /**
     * Returns true as soon as this binding's own flags are nonzero or any include reports pending
     * work. It returns false only when all six checks are clear.
     */
    @Override
    public boolean hasPendingBindings() {
        // The lock covers only the read of this binding's own flags; includes are asked outside
        // it.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (booklibraryCustomActionBar.hasPendingBindings()) {
            return true;
        }
        if (booklibraryuiDetailCoverHeaderContainer.hasPendingBindings()) {
            return true;
        }
        if (bookDetailsRelatedSpinner.hasPendingBindings()) {
            return true;
        }
        if (booklibraryuiBookDetailLoading.hasPendingBindings()) {
            return true;
        }
        if (booklibraryuiBookDetailLoadingError.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Stores nothing and returns true for any id, so no variable influences what executeBindings
     * applies.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    /**
     * Forwards the owner to each include so all five share the same lifecycle as this binding.
     */
    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        booklibraryCustomActionBar.setLifecycleOwner(lifecycleOwner);
        booklibraryuiDetailCoverHeaderContainer.setLifecycleOwner(lifecycleOwner);
        bookDetailsRelatedSpinner.setLifecycleOwner(lifecycleOwner);
        booklibraryuiBookDetailLoading.setLifecycleOwner(lifecycleOwner);
        booklibraryuiBookDetailLoadingError.setLifecycleOwner(lifecycleOwner);
    }

    /**
     * Provider ids 0, 2, 6 and 8 match the updateRegistration calls in executeBindings; ids 1, 3,
     * 4, 5 and 7 are includes. The method returns true when a bit was set and false for an unknown
     * id or an ignored property.
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
            case 1 :
                return onChangeBooklibraryuiDetailCoverHeaderContainer((fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding) object, fieldId);
            case 2 :
                return onChangeColorStateListProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorStateListProvider) object, fieldId);
            case 3 :
                return onChangeBooklibraryuiBookDetailLoading((fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerOverlayBinding) object, fieldId);
            case 4 :
                return onChangeBookDetailsRelatedSpinner((fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerBinding) object, fieldId);
            case 5 :
                return onChangeBooklibraryCustomActionBar((fi.selbenix.booklibraryui.databinding.BooklibraryuiCustomActionBarBinding) object, fieldId);
            case 6 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
            case 7 :
                return onChangeBooklibraryuiBookDetailLoadingError((fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingErrorOverlayBinding) object, fieldId);
            case 8 :
                return onChangeDrawableProviderINSTANCE((fi.selbenix.booklibraryui.binding.DrawableProvider) object, fieldId);
        }
        return false;
    }
    /**
     * BR._all marks the whole object, bit 0x1. A detailDescriptionFont change sets 0x200, which
     * executeBindings tests with 0x1 through mask 0x10201 to reset the description typeface. Any other
     * property returns false and is ignored.
     */
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider INSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.detailDescriptionFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }
    /**
     * Include handlers react only to BR._all. Their bits (0x2, 0x8, 0x10, 0x20, 0x80) match no
     * mask in executeBindings, so they only keep hasPendingBindings true until the next pass
     * clears them.
     */
    private boolean onChangeBooklibraryuiDetailCoverHeaderContainer(fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding BooklibraryuiDetailCoverHeaderContainer, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * A reviewButtonTitle change sets 0x400, applied as the review button text color through mask
     * 0x10404.
     */
    private boolean onChangeColorStateListProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorStateListProvider INSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.reviewButtonTitle) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeBooklibraryuiBookDetailLoading(fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerOverlayBinding BooklibraryuiBookDetailLoading, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeBookDetailsRelatedSpinner(fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerBinding BookDetailsRelatedSpinner, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeBooklibraryCustomActionBar(fi.selbenix.booklibraryui.databinding.BooklibraryuiCustomActionBarBinding BooklibraryCustomActionBar, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    /**
     * Each observed color has its own bit: top background 0x800, text 0x1000, accent 0x2000,
     * bottom background 0x4000. A change to one color re-reads and re-applies only that color;
     * BR._all sets 0x40, which every color mask includes.
     */
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider INSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.bookDetailsBackgroundTopColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        else if (fieldId == BR.bookDetailsTextColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        else if (fieldId == BR.accentColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        else if (fieldId == BR.bookDetailsBackgroundBottomColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x4000L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeBooklibraryuiBookDetailLoadingError(fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingErrorOverlayBinding BooklibraryuiBookDetailLoadingError, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    /**
     * A buttonSelectorSmall change sets 0x8000, applied as the review button background through
     * mask 0x18100.
     */
    private boolean onChangeDrawableProviderINSTANCE(fi.selbenix.booklibraryui.binding.DrawableProvider INSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == BR.buttonSelectorSmall) {
            synchronized(this) {
                    mDirtyFlags |= 0x8000L;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs in two phases: first it reads the provider values selected by the dirty bits, then it
     * applies them to views using the same masks. A view is therefore only touched when its value
     * was read in this pass.
     */
    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear happen under the lock. A change arriving mid-pass then sets a fresh
        // bit for the next pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These stay null or 0 unless their block runs. An apply block never uses a default,
        // because its mask equals its read block's mask.
        android.graphics.drawable.StateListDrawable buttonSelectorSmallDrawableProviderINSTANCE = null;
        @androidx.annotation.Nullable java.lang.Integer accentColorColorProviderINSTANCE = null;
        int accentColorColorProviderINSTANCEAndroidxDatabindingViewDataBindingSafeUnboxColorProviderINSTANCEAccentColor = 0;
        android.content.res.ColorStateList reviewButtonTitleColorStateListProviderINSTANCE = null;
        @androidx.annotation.Nullable java.lang.Integer bookDetailsBackgroundBottomColorColorProviderINSTANCE = null;
        android.graphics.Typeface detailDescriptionFontFontProviderINSTANCE = null;
        int bookDetailsTextColorColorProviderINSTANCEAndroidxDatabindingViewDataBindingSafeUnboxColorProviderINSTANCEBookDetailsTextColor = 0;
        java.lang.Integer bookDetailsBackgroundTopColorColorProviderINSTANCE = null;
        java.lang.Integer bookDetailsTextColorColorProviderINSTANCE = null;

        // For example, a buttonSelectorSmall change sets 0x8000. Since 0x8000 & 0x18100 is
        // nonzero, the drawable is read here and set at the apply step. No other mask contains
        // 0x8000.
        if (((dirtyFlags & 0x18100L) != 0)) {

                // Registers the provider under local id 8, so its later property changes reach
                // onFieldChange case 8.
                updateRegistration(8, fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE);
                // read fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getButtonSelectorSmall()
                buttonSelectorSmallDrawableProviderINSTANCE = fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getButtonSelectorSmall();
        }
        // Only this accent block registers ColorProvider, under id 6; the bottom, text and top
        // color blocks read the same INSTANCE without registering. safeUnbox turns a null accent
        // into 0.
        if (((dirtyFlags & 0x12040L) != 0)) {

                updateRegistration(6, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                // read fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getAccentColor()
                accentColorColorProviderINSTANCE = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getAccentColor();


                // read androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getAccentColor())
                accentColorColorProviderINSTANCEAndroidxDatabindingViewDataBindingSafeUnboxColorProviderINSTANCEAccentColor = androidx.databinding.ViewDataBinding.safeUnbox(accentColorColorProviderINSTANCE);
        }
        // Registers ColorStateListProvider under id 2, then reads the review button's text colors.
        if (((dirtyFlags & 0x10404L) != 0)) {

                updateRegistration(2, fi.selbenix.booklibraryui.binding.ColorStateListProvider.INSTANCE);
                // read fi.selbenix.booklibraryui.binding.ColorStateListProvider.INSTANCE.getReviewButtonTitle()
                reviewButtonTitleColorStateListProviderINSTANCE = fi.selbenix.booklibraryui.binding.ColorStateListProvider.INSTANCE.getReviewButtonTitle();
        }
        // A BR._all change on ColorProvider sets 0x40. That bit matches this mask and also
        // 0x12040, 0x11040 and 0x10840, so all four colors are re-read. A bottom-color change
        // alone sets 0x4000 and matches only this mask.
        if (((dirtyFlags & 0x14040L) != 0)) {

                // read fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookDetailsBackgroundBottomColor()
                bookDetailsBackgroundBottomColorColorProviderINSTANCE = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookDetailsBackgroundBottomColor();
        }
        // Registers FontProvider under id 0. Either a whole-object change (0x1) or a
        // detailDescriptionFont change (0x200) selects this block.
        if (((dirtyFlags & 0x10201L) != 0)) {

                updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                // read fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailDescriptionFont()
                detailDescriptionFontFontProviderINSTANCE = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailDescriptionFont();
        }
        // The text color is unboxed with safeUnbox, so a null value is applied as 0.
        if (((dirtyFlags & 0x11040L) != 0)) {

                // read fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookDetailsTextColor()
                bookDetailsTextColorColorProviderINSTANCE = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookDetailsTextColor();


                // read androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookDetailsTextColor())
                bookDetailsTextColorColorProviderINSTANCEAndroidxDatabindingViewDataBindingSafeUnboxColorProviderINSTANCEBookDetailsTextColor = androidx.databinding.ViewDataBinding.safeUnbox(bookDetailsTextColorColorProviderINSTANCE);
        }
        // The top color is kept as an Integer and only unboxed when the ColorDrawable is built.
        if (((dirtyFlags & 0x10840L) != 0)) {

                // read fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookDetailsBackgroundTopColor()
                bookDetailsBackgroundTopColorColorProviderINSTANCE = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookDetailsBackgroundTopColor();
        }

        if ((dirtyFlags & 0x18100L) != 0) {

            // Sets the review button background to the selector drawable read above, which may be
            // null if the provider returns null.
            this.bookDetailDescriptionReviewButton.setBackground(buttonSelectorSmallDrawableProviderINSTANCE);
        }
        if ((dirtyFlags & 0x10404L) != 0) {

            this.bookDetailDescriptionReviewButton.setTextColor(reviewButtonTitleColorStateListProviderINSTANCE);
        }
        if ((dirtyFlags & 0x11040L) != 0) {

            this.bookDetailsDescription.setTextColor(bookDetailsTextColorColorProviderINSTANCEAndroidxDatabindingViewDataBindingSafeUnboxColorProviderINSTANCEBookDetailsTextColor);
        }
        if ((dirtyFlags & 0x12040L) != 0) {

            this.bookDetailsDescription.setLinkTextColor(accentColorColorProviderINSTANCEAndroidxDatabindingViewDataBindingSafeUnboxColorProviderINSTANCEAccentColor);
        }
        if ((dirtyFlags & 0x10201L) != 0) {

            this.bookDetailsDescription.setTypeface(detailDescriptionFontFontProviderINSTANCE);
        }
        if ((dirtyFlags & 0x14040L) != 0) {

            // A new ColorDrawable is built for each matching pass, and the Integer color is
            // unboxed into its int constructor.
            this.bookDetailsDetailContainer.setBackground(new android.graphics.drawable.ColorDrawable(bookDetailsBackgroundBottomColorColorProviderINSTANCE));
        }
        if ((dirtyFlags & 0x10840L) != 0) {

            // The top color goes to the slot 1 LinearLayout, while the bottom color above goes to
            // the detail container.
            this.mboundView1.setBackground(new android.graphics.drawable.ColorDrawable(bookDetailsBackgroundTopColorColorProviderINSTANCE));
        }
        // Includes are run after this binding's own views, in the same order used by
        // invalidateAll.
        executeBindingsOn(booklibraryCustomActionBar);
        executeBindingsOn(booklibraryuiDetailCoverHeaderContainer);
        executeBindingsOn(bookDetailsRelatedSpinner);
        executeBindingsOn(booklibraryuiBookDetailLoading);
        executeBindingsOn(booklibraryuiBookDetailLoadingError);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
