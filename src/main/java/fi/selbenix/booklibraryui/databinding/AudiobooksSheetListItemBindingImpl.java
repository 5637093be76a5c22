/*
 * Binds the text color and typeface of one list item's text view to the shared ColorProvider and
 * FontProvider singletons. The providers report property changes through onFieldChange, which ORs
 * a bit into mDirtyFlags under the object lock. requestRebind leads to executeBindings, which
 * takes and clears the flags, reads only the provider values whose bits are set and applies them
 * to the TextView. Bits 0 and 1 mark a whole provider as changed, bits 2 and 3 a single property,
 * and bit 4 a full invalidate.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class AudiobooksSheetListItemBindingImpl extends AudiobooksSheetListItemBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;

    public AudiobooksSheetListItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a two-slot array from the root: slot 0 holds the LinearLayout and slot
        // 1 the TextView, in the order the private constructor unpacks them.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private AudiobooksSheetListItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the count of observed local fields: 0 for ColorProvider and 1 for FontProvider,
        // matching the switch in onFieldChange.
        super(bindingComponent, root, 2
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.TextView) bindings[1]
        );
        // mapBindings found these views by their tags; the tags are cleared once the views are
        // held in fields.
        this.sheetListItem.setTag(null);
        this.sheetListItemText.setTag(null);
        setRootTag(root);
        // Construction ends with a full rebind pending, so the first executeBindings applies both
        // color and font.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only flag 4 (0x10) is set, but every guard in executeBindings includes it (0x15,
                // 0x1a), so a full invalidate rebinds both color and font.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, the full-invalidate bit included.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // No variable is stored here; true is returned for any id.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration in executeBindings; an unknown slot
        // returns false, so no rebind is requested.
        switch (localFieldId) {
            case 0 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
            case 1 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
        }
        return false;
    }
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider ColorProviderINSTANCE, int fieldId) {
        // BR._all means every property changed and sets the provider bit 0x1; only playerSheetText
        // is watched singly, and any other property id returns false.
        if (fieldId == fi.selbenix.booklibraryui.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == fi.selbenix.booklibraryui.BR.playerSheetText) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider FontProviderINSTANCE, int fieldId) {
        if (fieldId == fi.selbenix.booklibraryui.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == fi.selbenix.booklibraryui.BR.playerSheetListItemFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        // Flags are copied and zeroed in one locked step, so a change reported while the views are
        // being updated sets fresh bits for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults are used only when a block is skipped, and since reads and writes share
        // the same masks a skipped default is never applied; safeUnbox turns a null color into 0.
        int playerSheetTextProviderValue = 0;
        android.graphics.Typeface playerSheetListItemFontProviderValue = null;

        // 0x15 is playerSheetText (0x4), color provider (0x1) or invalidate-all (0x10).
        if ((dirtyFlags & 0x15L) != 0) {



                    // Registering slot 0 makes later ColorProvider property changes come back
                    // through onFieldChange.
                    updateRegistration(0, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                    // read ColorProvider.INSTANCE.getPlayerSheetText()
                    playerSheetTextProviderValue = ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getPlayerSheetText());
        }
        // 0x1a is playerSheetListItemFont (0x8), font provider (0x2) or invalidate-all (0x10).
        if ((dirtyFlags & 0x1aL) != 0) {



                    // Slot 1 ties FontProvider change events to onChangeFontProviderINSTANCE.
                    updateRegistration(1, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                    // read FontProvider.INSTANCE.getPlayerSheetListItemFont()
                    playerSheetListItemFontProviderValue = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getPlayerSheetListItemFont();
        }
        // Example: only playerSheetListItemFont changed, so dirtyFlags is 0x8; 0x8 & 0x15 is 0 and
        // the color is left alone, while 0x8 & 0x1a is 0x8 and only the typeface is set.
        if ((dirtyFlags & 0x15L) != 0) {

            this.sheetListItemText.setTextColor(playerSheetTextProviderValue);
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            this.sheetListItemText.setTypeface(playerSheetListItemFontProviderValue);
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE
        flag 1 (0x2L): fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE
        flag 2 (0x4L): fi.selbenix.booklibraryui.BR.playerSheetText
        flag 3 (0x8L): fi.selbenix.booklibraryui.BR.playerSheetListItemFont
        flag 4 (0x10L): invalidate all
    flag mapping end*/
}
