/*
 * Concrete binding for a book actions menu item. It applies one tint color to both the icon and
 * the title text, and a typeface to the title, taking both from the ColorProvider and FontProvider
 * singletons. Provider changes set bits in mDirtyFlags through onFieldChange. executeBindings
 * takes and clears those bits at once and reapplies only the values whose masks they hit. The
 * constructor maps three views by tag, clears the tags and calls invalidateAll for a first full
 * pass.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.binding.ColorProvider;
import fi.selbenix.booklibraryui.binding.FontProvider;

public class BooklibraryuiBookActionsMenuItemBindingImpl extends BooklibraryuiBookActionsMenuItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No view is looked up by resource id; all three views are found through their binding
        // tags.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public BooklibraryuiBookActionsMenuItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills three slots: 0 is the root LinearLayout, 1 the icon and 2 the title.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiBookActionsMenuItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields are reserved, index 0 for ColorProvider.INSTANCE and index 1 for
        // FontProvider.INSTANCE. This is the reverse of the add-to-playlist item, so the switch in
        // onFieldChange must follow this file's updateRegistration calls.
        super(bindingComponent, root, 2
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.booklibraryuiBookActionsMenuItemIcon.setTag(null);
        this.booklibraryuiBookActionsMenuItemTitle.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Starts the first pass, in which every value is applied.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x10 is in both masks of executeBindings, so the tint and the font are both
                // applied. This also replaces the all-ones starting value of mDirtyFlags.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any remaining bit, including one from a provider change since the last pass, means a
            // pass is pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Reports every variable id as set and stores nothing, because only the provider
        // singletons are read.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The index matches updateRegistration, 0 for the color provider and 1 for the font
        // provider, and the casts rely on that. Returning true makes ViewDataBinding request a
        // rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeColorProviderINSTANCE((ColorProvider) object, fieldId);
            case 1 :
                return onChangeFontProviderINSTANCE((FontProvider) object, fieldId);
        }
        return false;
    }
    private boolean onChangeColorProviderINSTANCE(ColorProvider ColorProviderINSTANCE, int fieldId) {
        // BR._all sets the provider bit. The tint is reapplied via bit 0x1, 0x4 or 0x10.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.bookActionsMenuItemTintColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeFontProviderINSTANCE(FontProvider FontProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.bookActionsMenuItemFont) {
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
        // Copying and clearing under one lock means a change made during the pass sets bits for
        // the next pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.graphics.Typeface fontprovideruibindingfontprobookActionsMenuItemFont = null;
        int colorproviderbookActionsMenuItemTintColor = 0;

        // 0x1a is item font plus font provider plus full rebind. 0x15 is tint color plus color
        // provider plus full rebind.
        if ((dirtyFlags & 0x1aL) != 0) {
                // Registers FontProvider.INSTANCE under index 1, so its later changes reach
                // onFieldChange.
                updateRegistration(1, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                fontprovideruibindingfontprobookActionsMenuItemFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getBookActionsMenuItemFont();
        }
        // Example: a tint change alone sets 0x4. Here 0x4 & 0x15 is 0x4 and 0x4 & 0x1a is 0, so
        // only the icon tint and title color are redone. safeUnbox turns a null tint into 0.
        if ((dirtyFlags & 0x15L) != 0) {
                updateRegistration(0, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                colorproviderbookActionsMenuItemTintColor = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookActionsMenuItemTintColor());
        }
        if ((dirtyFlags & 0x15L) != 0) {
            // The same int tints the icon through BindingStaticProvider.setImageViewTint and
            // colors the title text, so the two always change together.
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.booklibraryuiBookActionsMenuItemIcon, colorproviderbookActionsMenuItemTintColor);
            this.booklibraryuiBookActionsMenuItemTitle.setTextColor(colorproviderbookActionsMenuItemTintColor);
        }
        // A font change alone sets 0x8, which hits only this mask, so the tint is left as it is.
        if ((dirtyFlags & 0x1aL) != 0) {
            this.booklibraryuiBookActionsMenuItemTitle.setTypeface(fontprovideruibindingfontprobookActionsMenuItemFont);
        }
    }
    // dirty flag bits: 0x1 color provider, 0x2 font provider, 0x4 tint color,
    // 0x8 item font, 0x10 full rebind
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
