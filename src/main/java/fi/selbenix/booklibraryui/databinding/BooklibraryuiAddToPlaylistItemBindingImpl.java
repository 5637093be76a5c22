/*
 * Concrete binding for the add-to-playlist item. It keeps the two divider backgrounds, the title
 * color and the title typeface in step with the ColorProvider and FontProvider singletons.
 * Observed changes arrive in onFieldChange, which sets bits in mDirtyFlags under the object lock.
 * executeBindings later takes and clears those bits in one step, then rereads only the values
 * whose masks they hit. The constructor maps the views, clears their lookup tags and calls
 * invalidateAll, so the first pass applies every value.
 */
package fi.selbenix.booklibraryui.databinding;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.R;
import fi.selbenix.booklibraryui.binding.ColorProvider;
import fi.selbenix.booklibraryui.binding.FontProvider;

public class BooklibraryuiAddToPlaylistItemBindingImpl extends BooklibraryuiAddToPlaylistItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // These views are matched by resource id rather than by tag. The cover container goes to
        // slot 4 and the cover image to slot 5 of the array that mapBindings fills.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.booklibraryui_add_to_playlist_item_cover_container, 4);
        sViewsWithIds.put(R.id.booklibraryui_add_to_playlist_item_cover, 5);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public BooklibraryuiAddToPlaylistItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills six slots. Slot 0 is the ConstraintLayout root, slots 1 to 3 are the
        // tagged top divider, title and divider, and slots 4 and 5 come from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiAddToPlaylistItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields are reserved, index 0 for FontProvider.INSTANCE and index 1 for
        // ColorProvider.INSTANCE. The updateRegistration calls and the onFieldChange switch both
        // depend on this pairing.
        super(bindingComponent, root, 2
            , (android.widget.ImageView) bindings[5]
            , (android.widget.FrameLayout) bindings[4]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.LinearLayout) bindings[1]
            );
        // Clears the lookup tags once the views are mapped. The two cover views were found by id
        // and are not touched.
        this.booklibraryuiAddToPlaylistItemDivider.setTag(null);
        this.booklibraryuiAddToPlaylistItemTitle.setTag(null);
        this.booklibraryuiAddToPlaylistItemTopDivider.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Stores this binding on the root view, so a later lookup of that root finds this object.
        setRootTag(root);
        // Requests the first full pass. This also replaces the all-ones starting value of
        // mDirtyFlags with the single full-rebind bit.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x20 is in all three masks of executeBindings, so every value is reread and
                // reapplied. requestRebind then asks ViewDataBinding to run executeBindings.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit still set counts as pending, including one set by a provider change since
            // the last pass.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Reports every variable id as set and stores nothing, because the bindings here read only
        // the two provider singletons.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the index that was given to updateRegistration, so 0 is the font
        // provider and 1 the color provider, and the casts rely on that. Returning true makes
        // ViewDataBinding request a rebind; returning false ignores the change.
        switch (localFieldId) {
            case 0 :
                return onChangeFontProviderINSTANCE((FontProvider) object, fieldId);
            case 1 :
                return onChangeColorProviderINSTANCE((ColorProvider) object, fieldId);
        }
        return false;
    }
    private boolean onChangeFontProviderINSTANCE(FontProvider FontProviderINSTANCE, int fieldId) {
        // BR._all means the whole provider changed and sets the provider bit, which every mask
        // reading this provider includes. The named properties below set their own bits.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.detailSongItemTitleFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeColorProviderINSTANCE(ColorProvider ColorProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.categoryListDividerColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.primaryDarkColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        // The flags are copied and zeroed in one locked step. A change that arrives while the
        // views are being updated sets fresh bits, which the next pass then handles.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Integer colorprovidercategoryListDividerColor = null;
        android.graphics.Typeface fontprovideruibindingfontprodetailSongItemTitleFont = null;
        int booklibraryUiAddToPlaylistItemTitleAndroidColorColorprovideruibindingcolorprovidercolor = 0;
        java.lang.Integer colorprovidercolor = null;

        // Each mask pairs one property bit and its provider bit with 0x20. 0x2a is divider color,
        // 0x25 title font and 0x32 title color, each plus provider and full.
        if ((dirtyFlags & 0x2aL) != 0) {
                // Registers ColorProvider.INSTANCE under index 1, so its later property changes
                // reach onFieldChange. The title color branch below reads the same provider
                // without registering it again.
                updateRegistration(1, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                colorprovidercategoryListDividerColor = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getCategoryListDividerColor();
        }
        // Example: a title font change alone leaves dirtyFlags at 0x4. Here 0x4 & 0x25 is 0x4,
        // while 0x4 & 0x2a and 0x4 & 0x32 are both 0, so only the typeface is read and set.
        if ((dirtyFlags & 0x25L) != 0) {
                updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                fontprovideruibindingfontprodetailSongItemTitleFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailSongItemTitleFont();
        }
        if ((dirtyFlags & 0x32L) != 0) {
                colorprovidercolor = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getPrimaryDarkColor();

                // safeUnbox turns a null primary dark color into 0, so setTextColor always
                // receives a plain int.
                booklibraryUiAddToPlaylistItemTitleAndroidColorColorprovideruibindingcolorprovidercolor = androidx.databinding.ViewDataBinding.safeUnbox(colorprovidercolor);
        }
        if ((dirtyFlags & 0x2aL) != 0) {
            // ColorDrawable takes an int, so the Integer is unboxed here without safeUnbox. The
            // divider color must therefore be non-null whenever bit 0x2, 0x8 or 0x20 is set.
            this.booklibraryuiAddToPlaylistItemDivider.setBackground(new ColorDrawable(colorprovidercategoryListDividerColor));
            this.booklibraryuiAddToPlaylistItemTopDivider.setBackground(new ColorDrawable(colorprovidercategoryListDividerColor));
        }
        // A primaryDarkColor change alone gives 0x10, which hits only this mask, so the dividers
        // and the typeface stay as they are.
        if ((dirtyFlags & 0x32L) != 0) {
            this.booklibraryuiAddToPlaylistItemTitle.setTextColor(booklibraryUiAddToPlaylistItemTitleAndroidColorColorprovideruibindingcolorprovidercolor);
        }
        // Setting a null typeface here is passed straight to TextView.setTypeface unchanged.
        if ((dirtyFlags & 0x25L) != 0) {
            this.booklibraryuiAddToPlaylistItemTitle.setTypeface(fontprovideruibindingfontprodetailSongItemTitleFont);
        }
    }
    // dirty flag bits: 0x1 font provider, 0x2 color provider, 0x4 title font,
    // 0x8 divider color, 0x10 title color, 0x20 full rebind
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
