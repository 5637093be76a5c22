/*
 * Styles the playlist action bar: a root LinearLayout with a back ImageButton, two TextViews and
 * an included title binding, using fonts and colors read from the FontProvider and ColorProvider
 * singletons. Provider notifications reach onFieldChange, which sets bits in mDirtyFlags.
 * executeBindings then snapshots and clears those bits and reapplies only the styles whose masks
 * they hit. Invalidation, pending-work checks, the lifecycle owner and binding runs are passed on
 * to the title binding so both stay in step.
 */
package fi.selbenix.booklibraryui.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.R;

public class BooklibraryuiActionBarPlaylistBindingImpl extends BooklibraryuiActionBarPlaylistBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Five binding slots. The root, slot 0, includes the title layout, whose binding fills
        // slot 4.
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(0,
            new String[] {"booklibraryui_action_bar_title"},
            new int[] {4},
            new int[] {R.layout.booklibraryui_action_bar_title});
        sViewsWithIds = null;
    }

    public BooklibraryuiActionBarPlaylistBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiActionBarPlaylistBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three observed local fields: 0 is FontProvider, 1 is ColorProvider and 2 is the title
        // binding. These indices must match both the cases in onFieldChange and the
        // updateRegistration calls.
        super(bindingComponent, root, 3
            , (android.widget.ImageButton) bindings[2]
            , (android.widget.LinearLayout) bindings[0]
            , (fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarTitleBinding) bindings[4]
            , (TextView) bindings[1]
            , (TextView) bindings[3]
            );
        // Clears the tags that mapBindings used to find these views.
        this.backButton.setTag(null);
        this.booklibraryActionBarPlaylist.setTag(null);
        setContainedBinding(this.booklibraryActionBarTitle);
        this.booklibraryuiActionBarPlaylistCancelButton.setTag(null);
        this.booklibraryuiActionBarPlaylistEditButton.setTag(null);
        setRootTag(root);
        // Starts the first full bind, replacing the all-ones initial flags with 0x40.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x40 is the full-rebind bit. It is part of every mask in executeBindings (0x52,
                // 0x62, 0x49), so every block runs.
                mDirtyFlags = 0x40L;
        }
        // The title binding keeps its own flags, so it is invalidated separately so that it also
        // rebinds in full.
        booklibraryActionBarTitle.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Pending if this binding or its included title binding still has work.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (booklibraryActionBarTitle.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Stores nothing and reports every id as set; the values shown come from the provider
        // singletons.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        booklibraryActionBarTitle.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // A true result marks the change as recorded, and the base class then requests a rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
            case 1 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
            case 2 :
                return onChangeBooklibraryActionBarTitle((fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarTitleBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider INSTANCE, int fieldId) {
        // 0x1 means any FontProvider change and 0x8 means actionBarLabelButtonFont; other font
        // fields return false and are ignored.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.actionBarLabelButtonFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider INSTANCE, int fieldId) {
        // 0x2 means any ColorProvider change, 0x10 the label color and 0x20 the button tint.
        // Example: a tint notice sets 0x20, which hits 0x62 but not 0x52, so only the back button
        // is re-tinted.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.actionBarLabelButtonColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.actionBarButtonTintColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeBooklibraryActionBarTitle(fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarTitleBinding BooklibraryActionBarTitle, int fieldId) {
        // 0x4 is in none of the masks in executeBindings, so it only marks this binding dirty;
        // executeBindingsOn then does the title's own work.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        int actionBarLabelButtonColorColorProviderINSTANCE = 0;
        android.graphics.Typeface actionBarLabelButtonFontFontProviderINSTANCE = null;
        int actionBarButtonTintColorColorProviderINSTANCE = 0;
        // Read and cleared under the lock so that a change arriving during the update sets bits
        // for the next pass rather than being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        // 0x52 = 0x40 | 0x10 | 0x2, so the label color is fetched only on a full rebind, a label
        // color change or any color change. safeUnbox turns a null into 0.
        if ((dirtyFlags & 0x52L) != 0) {
                    updateRegistration(1, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                    actionBarLabelButtonColorColorProviderINSTANCE = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getActionBarLabelButtonColor());
        }
        // 0x62 = 0x40 | 0x20 | 0x2: a full rebind, a tint change or any color change. It uses the
        // ColorProvider registration made in the 0x52 block, which shares 0x40 and 0x2.
        if ((dirtyFlags & 0x62L) != 0) {
                    actionBarButtonTintColorColorProviderINSTANCE = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getActionBarButtonTintColor());
        }
        // 0x49 = 0x40 | 0x8 | 0x1: a full rebind, a label font change or any font change. The
        // Typeface is passed on as returned, null included.
        if ((dirtyFlags & 0x49L) != 0) {
                    updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                    actionBarLabelButtonFontFontProviderINSTANCE = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getActionBarLabelButtonFont();
        }
        // Each view update checks the same mask as its fetch, so no view receives the 0 or null
        // placeholder of a skipped fetch.
        if ((dirtyFlags & 0x62L) != 0) {
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.backButton, actionBarButtonTintColorColorProviderINSTANCE);
        }
        if ((dirtyFlags & 0x52L) != 0) {
            this.booklibraryuiActionBarPlaylistCancelButton.setTextColor(actionBarLabelButtonColorColorProviderINSTANCE);
            this.booklibraryuiActionBarPlaylistEditButton.setTextColor(actionBarLabelButtonColorColorProviderINSTANCE);
        }
        if ((dirtyFlags & 0x49L) != 0) {
            this.booklibraryuiActionBarPlaylistCancelButton.setTypeface(actionBarLabelButtonFontFontProviderINSTANCE);
            this.booklibraryuiActionBarPlaylistEditButton.setTypeface(actionBarLabelButtonFontFontProviderINSTANCE);
        }
        // The included title binding's pending work runs last, after this layout's views.
        executeBindingsOn(booklibraryActionBarTitle);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
