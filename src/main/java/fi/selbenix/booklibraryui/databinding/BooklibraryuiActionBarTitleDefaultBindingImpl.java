/*
 * Binds the default title bar: a root LinearLayout with a back ImageButton, an included title
 * binding and an included search-button binding. Only the back button's tint is bound here, from
 * ColorProvider. Changes arrive through onFieldChange as bits in mDirtyFlags, and executeBindings
 * re-tints the button when they hit mask 0xd. Invalidation, pending-work checks, the lifecycle
 * owner and binding runs are passed on to both included bindings.
 */
package fi.selbenix.booklibraryui.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;

public class BooklibraryuiActionBarTitleDefaultBindingImpl extends BooklibraryuiActionBarTitleDefaultBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Four slots: 0 is the root, 1 the back button, and the layouts included at the root fill
        // slots 2 (title) and 3 (search button).
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(0,
            new String[] {"booklibraryui_action_bar_title", "booklibraryui_search_button"},
            new int[] {2, 3},
            new int[] {fi.selbenix.booklibraryui.R.layout.booklibraryui_action_bar_title,
                fi.selbenix.booklibraryui.R.layout.booklibraryui_search_button});
        sViewsWithIds = null;
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final fi.selbenix.booklibraryui.databinding.BooklibraryuiSearchButtonBinding mboundView01;

    public BooklibraryuiActionBarTitleDefaultBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiActionBarTitleDefaultBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observed local fields: 0 is ColorProvider and 1 is the title binding. The
        // search-button binding has none, so its own changes never reach onFieldChange here.
        super(bindingComponent, root, 2
            , (android.widget.ImageButton) bindings[1]
            , (fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarTitleBinding) bindings[2]
            );
        this.backButton.setTag(null);
        setContainedBinding(this.booklibraryuiActionBarTitle);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // This private binding is held only so that invalidation, pending checks, the lifecycle
        // owner and binding runs can be forwarded to it.
        this.mboundView01 = (fi.selbenix.booklibraryui.databinding.BooklibraryuiSearchButtonBinding) bindings[3];
        setContainedBinding(this.mboundView01);
        setRootTag(root);
        // Starts the first full bind, replacing the all-ones initial flags with 0x8.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the full-rebind bit and is part of the tint mask 0xd.
                mDirtyFlags = 0x8L;
        }
        // Each included binding keeps its own flags, so both are invalidated so that they also
        // rebind in full.
        booklibraryuiActionBarTitle.invalidateAll();
        mboundView01.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Pending if this binding or either included binding still has work.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (booklibraryuiActionBarTitle.hasPendingBindings()) {
            return true;
        }
        if (mboundView01.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Stores nothing and reports every id as set; the tint comes from the ColorProvider
        // singleton.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        booklibraryuiActionBarTitle.setLifecycleOwner(lifecycleOwner);
        mboundView01.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
            case 1 :
                return onChangeBooklibraryuiActionBarTitle((fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarTitleBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider INSTANCE, int fieldId) {
        // 0x1 means any ColorProvider change and 0x4 means actionBarButtonTintColor; other color
        // fields return false here.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.actionBarButtonTintColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeBooklibraryuiActionBarTitle(fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarTitleBinding BooklibraryuiActionBarTitle, int fieldId) {
        // 0x2 marks a change reported by the title binding. It lies outside mask 0xd, so no tint
        // is redone, and executeBindingsOn handles the title's own work.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        int actionBarButtonTintColorColorProviderINSTANCE = 0;
        // Read and cleared under the lock so that changes made during the update set bits for the
        // next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        // 0xd = 0x8 | 0x4 | 0x1, so the tint is fetched on a full rebind, a tint change or any
        // ColorProvider change. A null tint
        // becomes 0.
        if ((dirtyFlags & 0xdL) != 0) {
                    updateRegistration(0, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                    actionBarButtonTintColorColorProviderINSTANCE = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getActionBarButtonTintColor());
        }
        // This uses the same mask as the fetch, so the tint applied is never the 0 placeholder of
        // a skipped fetch. Example: a tint notice sets 0x4, and since 0x4 & 0xd is nonzero, the
        // new tint is read and applied.
        if ((dirtyFlags & 0xdL) != 0) {
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.backButton, actionBarButtonTintColorColorProviderINSTANCE);
        }
        // The included bindings run after the back button is tinted: the title first, then the
        // search button.
        executeBindingsOn(booklibraryuiActionBarTitle);
        executeBindingsOn(mboundView01);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
