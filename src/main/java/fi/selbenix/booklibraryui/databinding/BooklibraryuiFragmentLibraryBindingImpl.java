/*
 * Binds the library screen layout to four provider singletons (fonts, colour state lists, colours,
 * drawables) and to four included layouts, and re-applies only what changed. At construction,
 * mapBindings walks the view tree into a 14-slot array, placing includes and id-only views from
 * sIncludes and sViewsWithIds, and the constructor casts each slot into the parent's fields.
 * Change notices arrive in onFieldChange, which ORs a bit into mDirtyFlags under the object lock.
 * executeBindings snapshots and clears those bits, then reads each provider property whose mask
 * intersects them. It applies the results to the edit-mode and empty-state views, and finally runs
 * the included bindings.
 */
package fi.selbenix.booklibraryui.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.R;

public class BooklibraryuiFragmentLibraryBindingImpl extends BooklibraryuiFragmentLibraryBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Sized for 14 slots, the same count the constructor passes to mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(14);
        // Maps the four layouts included directly under the root (slot 0) to bindings-array slots
        // 8 to 11 and to the layout resource inflated in each. As a result, mapBindings places a
        // nested binding object, not a bare view, in those slots.
        sIncludes.setIncludes(0, 
            new String[] {"booklibraryui_custom_action_bar", "booklibraryui_media_filter_picker_item", "booklibraryui_loading_spinner_overlay", "booklibraryui_loading_error_overlay"},
            new int[] {8, 9, 10, 11},
            new int[] {R.layout.booklibraryui_custom_action_bar, R.layout.booklibraryui_media_filter_picker_item, R.layout.booklibraryui_loading_spinner_overlay, R.layout.booklibraryui_loading_error_overlay});
        // Views located by id, each with its slot: the book list view at 7, the empty-state
        // container at 12 and the edit-mode button container at 13. The book list view lands here
        // as a plain view, which is why the constructor wraps it with its own bind call.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.booklibrary_book_list_view, 7);
        sViewsWithIds.put(R.id.booklibraryuiLibraryEmptyContainer, 12);
        sViewsWithIds.put(R.id.booklibraryui_edit_mode_button_container, 13);
    }
    /**
     * Root LinearLayout taken from slot 0.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @Nullable
    private final fi.selbenix.booklibraryui.databinding.BooklibraryuiLibrarySegmentedControlBinding mboundView01;
    /**
     * Binding of the included media filter picker item from slot 9. It is cascaded to like the
     * other includes in invalidateAll, hasPendingBindings, setLifecycleOwner and executeBindings.
     */
    @Nullable
    private final fi.selbenix.booklibraryui.databinding.BooklibraryuiMediaFilterPickerItemBinding mboundView02;

    /**
     * Public entry point: mapBindings walks root once and returns the 14-slot array, which the
     * private constructor then unpacks.
     */
    public BooklibraryuiFragmentLibraryBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiFragmentLibraryBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 7 is the local field count, one for each of cases 0 to 6 in onFieldChange. Slots 8, 10
        // and 11 already hold binding objects from sIncludes and are only cast. Slot 7 holds a
        // plain view, so it is wrapped with BooklibraryuiBookListViewBinding.bind, or null if
        // mapBindings found none.
        super(bindingComponent, root, 7
            , (bindings[7] != null) ? fi.selbenix.booklibraryui.databinding.BooklibraryuiBookListViewBinding.bind((android.view.View) bindings[7]) : null
            , (fi.selbenix.booklibraryui.databinding.BooklibraryuiCustomActionBarBinding) bindings[8]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[13]
            , (android.widget.Button) bindings[5]
            , (android.widget.Button) bindings[4]
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.Button) bindings[3]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.TextView) bindings[2]
            , (fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerOverlayBinding) bindings[10]
            , (fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingErrorOverlayBinding) bindings[11]
            );
        // Every bit is set, so hasPendingBindings reports true from here on. invalidateAll at the
        // end replaces this with 0x20000, which still selects every read and setter.
        this.mDirtyFlags = -1L;
        // Marks the include as contained by this binding, so its rebind requests are routed to
        // this parent.
        setContainedBinding(this.booklibraryCustomActionBar);
        // Clears the tags of the views taken from slots 1 to 5 (and slot 0 below); the views
        // placed through sViewsWithIds keep theirs.
        this.booklibraryuiEditModeDeleteButton.setTag(null);
        this.booklibraryuiEditModeSelectAllButton.setTag(null);
        this.booklibraryuiLibraryContent.setTag(null);
        this.booklibraryuiLibraryEmptyButton.setTag(null);
        this.booklibraryuiLibraryEmptyDescription.setTag(null);
        setContainedBinding(this.booklibraryuiLibraryLoading);
        setContainedBinding(this.booklibraryuiLibraryLoadingError);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Slot 6 is wrapped only when mapBindings found a view there; otherwise the field stays
        // null.
        this.mboundView01 = (bindings[6] != null) ? fi.selbenix.booklibraryui.databinding.BooklibraryuiLibrarySegmentedControlBinding.bind((android.view.View) bindings[6]) : null;
        this.mboundView02 = (fi.selbenix.booklibraryui.databinding.BooklibraryuiMediaFilterPickerItemBinding) bindings[9];
        setContainedBinding(this.mboundView02);
        // Stores this binding on the root view, so a later lookup from that view returns the same
        // instance.
        setRootTag(root);
        // Runs last because it dereferences the four include fields and schedules the first
        // executeBindings pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x20000 lies above every per-source bit (0x1 to 0x10000), and every mask in
                // executeBindings includes it. Setting it alone therefore forces all property
                // reads and setters. For example, 0x20201 is 0x20000 | 0x200 | 0x1, which fires on a
                // full invalidate or on an editModeButtonFont or font provider change.
                mDirtyFlags = 0x20000L;
        }
        // Each include is fully invalidated too, so a full refresh of this screen also refreshes
        // their values.
        booklibraryCustomActionBar.invalidateAll();
        mboundView02.invalidateAll();
        booklibraryuiLibraryLoading.invalidateAll();
        booklibraryuiLibraryLoadingError.invalidateAll();
        // Schedules a binding pass; it is called after the lock above has been released.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Only the read of mDirtyFlags is locked. Pending work in any of the four includes also
        // counts, so a binding with no dirty bits of its own can still report true.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (booklibraryCustomActionBar.hasPendingBindings()) {
            return true;
        }
        if (mboundView02.hasPendingBindings()) {
            return true;
        }
        if (booklibraryuiLibraryLoading.hasPendingBindings()) {
            return true;
        }
        if (booklibraryuiLibraryLoadingError.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // The four includes receive the same owner, so they observe with the same lifecycle as
        // this binding.
        super.setLifecycleOwner(lifecycleOwner);
        booklibraryCustomActionBar.setLifecycleOwner(lifecycleOwner);
        mboundView02.setLifecycleOwner(lifecycleOwner);
        booklibraryuiLibraryLoading.setLifecycleOwner(lifecycleOwner);
        booklibraryuiLibraryLoadingError.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateRegistration: 0, 2, 5 and 6 are the provider
        // singletons registered in executeBindings, and 1, 3 and 4 are included bindings. In
        // mDirtyFlags, the _all bits for ids 0 to 6 are 0x1 to 0x40, single provider properties
        // use 0x80 to 0x10000, and 0x20000 is the full-invalidate bit. A false return means the id
        // or property is not tracked and no bit was set.
        switch (localFieldId) {
            case 0 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
            case 1 :
                return onChangeBooklibraryuiLibraryLoadingError((fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingErrorOverlayBinding) object, fieldId);
            case 2 :
                return onChangeColorStateListProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorStateListProvider) object, fieldId);
            case 3 :
                return onChangeBooklibraryuiLibraryLoading((fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerOverlayBinding) object, fieldId);
            case 4 :
                return onChangeBooklibraryCustomActionBar((fi.selbenix.booklibraryui.databinding.BooklibraryuiCustomActionBarBinding) object, fieldId);
            case 5 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
            case 6 :
                return onChangeDrawableProviderINSTANCE((fi.selbenix.booklibraryui.binding.DrawableProvider) object, fieldId);
        }
        return false;
    }
    /**
     * The _all bit 0x1 is in every mask in executeBindings that reads a font, so all fonts are
     * re-read; a named-property bit re-reads only its own value.
     */
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider FontProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.libraryEmptyLibraryDescriptionFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.libraryEmptyLibraryButtonFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == BR.editModeButtonFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }
    /**
     * 0x2 appears in no mask in executeBindings, so this bit alone leads to no setter here; the
     * overlay itself is reached only through executeBindingsOn.
     */
    private boolean onChangeBooklibraryuiLibraryLoadingError(fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingErrorOverlayBinding BooklibraryuiLibraryLoadingError, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * The _all bit 0x4 is in all three colour-state-list masks (0x20404, 0x20804, 0x21004), while
     * a named property selects one of them. For example, editModeDelete sets 0x1000, and only
     * 0x21004 & 0x1000 is nonzero, so only the delete button's text colour is re-read and set.
     */
    private boolean onChangeColorStateListProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorStateListProvider ColorStateListProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.emptyLibraryTitle) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        else if (fieldId == BR.editModeSelectAll) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        else if (fieldId == BR.editModeDelete) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        return false;
    }
    /**
     * Like the error overlay's bit, 0x8 appears in no mask in executeBindings.
     */
    private boolean onChangeBooklibraryuiLibraryLoading(fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerOverlayBinding BooklibraryuiLibraryLoading, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * 0x10 likewise appears in no mask in executeBindings; the action bar is reached through
     * executeBindingsOn.
     */
    private boolean onChangeBooklibraryCustomActionBar(fi.selbenix.booklibraryui.databinding.BooklibraryuiCustomActionBarBinding BooklibraryCustomActionBar, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    /**
     * Both bits, 0x20 and 0x2000, fall in 0x22020, the only mask that reads this provider, so
     * either one re-applies the empty-state description colour.
     */
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider ColorProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.emptyLibraryDescriptionColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        return false;
    }
    /**
     * 0x40 is in all three drawable masks, and each named bit picks one. editModeDeleteSelector
     * sets 0x10000, which only 0x30040 contains, so only the delete button's background is
     * replaced.
     */
    private boolean onChangeDrawableProviderINSTANCE(fi.selbenix.booklibraryui.binding.DrawableProvider DrawableProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.buttonSelectorEmptyLibrary) {
            synchronized(this) {
                    mDirtyFlags |= 0x4000L;
            }
            return true;
        }
        else if (fieldId == BR.editModeSelectAllSelector) {
            synchronized(this) {
                    mDirtyFlags |= 0x8000L;
            }
            return true;
        }
        else if (fieldId == BR.editModeDeleteSelector) {
            synchronized(this) {
                    mDirtyFlags |= 0x10000L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Copy and clear under the lock: a change that arrives while the setters below run sets a
        // fresh bit for the next pass instead of being wiped by a later clear.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.graphics.Typeface fontProviderEditModeButtonFont = null;
        android.content.res.ColorStateList colorStateListProviderEmptyLibraryTitle = null;
        android.graphics.drawable.StateListDrawable drawableProviderEditModeSelectAllSelector = null;
        android.graphics.drawable.StateListDrawable drawableProviderButtonSelectorEmptyLibrary = null;
        android.content.res.ColorStateList colorStateListProviderEditModeSelectAll = null;
        android.graphics.Typeface fontProviderLibraryEmptyLibraryButtonFont = null;
        android.graphics.Typeface fontProviderLibraryEmptyLibraryDescriptionFont = null;
        int colorProviderEmptyLibraryDescriptionColor = 0;
        android.graphics.drawable.StateListDrawable drawableProviderEditModeDeleteSelector = null;
        android.content.res.ColorStateList colorStateListProviderEditModeDelete = null;

        // Each property is read only when its own bit, its provider's bit or the full-invalidate
        // bit is set. Otherwise
        // the local stays null or 0. The setters below test the same masks, so a skipped read
        // never writes that default into a view.
        if ((dirtyFlags & 0x20201L) != 0) {
                    // Each provider is registered in its first read block (ids 0, 2, 6 and 5,
                    // matching onFieldChange). The first pass carries 0x20000, so every block runs
                    // then and all four providers are observed before any narrower pass.
                    updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                    // read fontProvider.editModeButtonFont
                    fontProviderEditModeButtonFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getEditModeButtonFont();
        }
        if ((dirtyFlags & 0x20404L) != 0) {
                    updateRegistration(2, fi.selbenix.booklibraryui.binding.ColorStateListProvider.INSTANCE);
                    // read colorStateListProvider.emptyLibraryTitle
                    colorStateListProviderEmptyLibraryTitle = fi.selbenix.booklibraryui.binding.ColorStateListProvider.INSTANCE.getEmptyLibraryTitle();
        }
        if ((dirtyFlags & 0x28040L) != 0) {
                    updateRegistration(6, fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE);
                    // read drawableProvider.editModeSelectAllSelector
                    drawableProviderEditModeSelectAllSelector = fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getEditModeSelectAllSelector();
        }
        if ((dirtyFlags & 0x24040L) != 0) {
                    // read drawableProvider.buttonSelectorEmptyLibrary
                    drawableProviderButtonSelectorEmptyLibrary = fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getButtonSelectorEmptyLibrary();
        }
        if ((dirtyFlags & 0x20804L) != 0) {
                    // read colorStateListProvider.editModeSelectAll
                    colorStateListProviderEditModeSelectAll = fi.selbenix.booklibraryui.binding.ColorStateListProvider.INSTANCE.getEditModeSelectAll();
        }
        if ((dirtyFlags & 0x20101L) != 0) {
                    // read fontProvider.libraryEmptyLibraryButtonFont
                    fontProviderLibraryEmptyLibraryButtonFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getLibraryEmptyLibraryButtonFont();
        }
        if ((dirtyFlags & 0x20081L) != 0) {
                    // read fontProvider.libraryEmptyLibraryDescriptionFont
                    fontProviderLibraryEmptyLibraryDescriptionFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getLibraryEmptyLibraryDescriptionFont();
        }
        if ((dirtyFlags & 0x22020L) != 0) {
                    // The property is a boxed Integer; safeUnbox yields 0 for null instead of
                    // throwing, and setTextColor below receives that int.
                    updateRegistration(5, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                    // read colorProvider.emptyLibraryDescriptionColor
                    java.lang.Integer colorProviderEmptyLibraryDescriptionColor1 = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getEmptyLibraryDescriptionColor();

                    // read androidx.databinding.ViewDataBinding.safeUnbox(colorProvider.emptyLibraryDescriptionColor)
                    colorProviderEmptyLibraryDescriptionColor = androidx.databinding.ViewDataBinding.safeUnbox(colorProviderEmptyLibraryDescriptionColor1);
        }
        if ((dirtyFlags & 0x30040L) != 0) {
                    // read drawableProvider.editModeDeleteSelector
                    drawableProviderEditModeDeleteSelector = fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getEditModeDeleteSelector();
        }
        if ((dirtyFlags & 0x21004L) != 0) {
                    // read colorStateListProvider.editModeDelete
                    colorStateListProviderEditModeDelete = fi.selbenix.booklibraryui.binding.ColorStateListProvider.INSTANCE.getEditModeDelete();
        }
        // batch finished
        if ((dirtyFlags & 0x30040L) != 0) {
            // The delete button's background, text colour and font each follow their own mask, so
            // a single property change touches only one setter.
            this.booklibraryuiEditModeDeleteButton.setBackground(drawableProviderEditModeDeleteSelector);
        }
        if ((dirtyFlags & 0x21004L) != 0) {
            this.booklibraryuiEditModeDeleteButton.setTextColor(colorStateListProviderEditModeDelete);
        }
        if ((dirtyFlags & 0x20201L) != 0) {
            // One font serves both edit-mode buttons, so a change of editModeButtonFont (0x200)
            // restyles both.
            this.booklibraryuiEditModeDeleteButton.setTypeface(fontProviderEditModeButtonFont);
            this.booklibraryuiEditModeSelectAllButton.setTypeface(fontProviderEditModeButtonFont);
        }
        if ((dirtyFlags & 0x28040L) != 0) {
            this.booklibraryuiEditModeSelectAllButton.setBackground(drawableProviderEditModeSelectAllSelector);
        }
        if ((dirtyFlags & 0x20804L) != 0) {
            this.booklibraryuiEditModeSelectAllButton.setTextColor(colorStateListProviderEditModeSelectAll);
        }
        if ((dirtyFlags & 0x24040L) != 0) {
            this.booklibraryuiLibraryEmptyButton.setBackground(drawableProviderButtonSelectorEmptyLibrary);
        }
        if ((dirtyFlags & 0x20404L) != 0) {
            this.booklibraryuiLibraryEmptyButton.setTextColor(colorStateListProviderEmptyLibraryTitle);
        }
        if ((dirtyFlags & 0x20101L) != 0) {
            this.booklibraryuiLibraryEmptyButton.setTypeface(fontProviderLibraryEmptyLibraryButtonFont);
        }
        if ((dirtyFlags & 0x22020L) != 0) {
            // Receives the unboxed int, so a null provider value sets colour 0, which is fully
            // transparent.
            this.booklibraryuiLibraryEmptyDescription.setTextColor(colorProviderEmptyLibraryDescriptionColor);
        }
        if ((dirtyFlags & 0x20081L) != 0) {
            this.booklibraryuiLibraryEmptyDescription.setTypeface(fontProviderLibraryEmptyLibraryDescriptionFont);
        }
        // The includes execute after this binding's own setters, in the same order as in
        // invalidateAll.
        executeBindingsOn(booklibraryCustomActionBar);
        executeBindingsOn(mboundView02);
        executeBindingsOn(booklibraryuiLibraryLoading);
        executeBindingsOn(booklibraryuiLibraryLoadingError);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
