/*
 * Applies fonts and progress-bar tints from the ColorProvider and FontProvider singletons to an
 * entry with a title label, a duration label and a progress bar. Provider change events arrive in
 * onFieldChange and set bits in mDirtyFlags under the object lock. executeBindings swaps the flags
 * out, reads just the provider values whose masks match and writes them to the views. Two fonts
 * and two tint colors are tracked separately, so one property change updates only its view, while
 * a whole-provider change or invalidateAll updates every view fed by that provider.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public class AudiobooksTocEntryBindingImpl extends AudiobooksTocEntryBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views with ids but no bindings take slots 4 to 6 of the bindings array, after the root at 0
     * and the bound views at 1 to 3.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.audiobooksTocEntryIcon, 4);
        sViewsWithIds.put(R.id.audiobooksTocEntryProgressBarContainer, 5);
        sViewsWithIds.put(R.id.audiobooksTocEntryDivider, 6);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public AudiobooksTocEntryBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots: 0 is the root LinearLayout, 1 to 3 the title label, duration label and
        // progress bar, 4 to 6 the icon, progress-bar container and divider.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private AudiobooksTocEntryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field 0 is FontProvider and 1 is ColorProvider, matching the switch in
        // onFieldChange.
        super(bindingComponent, root, 2
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ProgressBar) bindings[3]
            , (android.widget.FrameLayout) bindings[5]
            , (android.widget.TextView) bindings[1]
            );
        // Only the bound views and the root have their tags cleared; the icon, container and
        // divider were found by id.
        this.audiobooksTocEntryDurationLabel.setTag(null);
        this.audiobooksTocEntryProgressBar.setTag(null);
        this.audiobooksTocEntryTitleLabel.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 6 alone is enough, since each of the four masks in executeBindings, 0x45,
                // 0x49, 0x52 and 0x62, includes 0x40.
                mDirtyFlags = 0x40L;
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
        }
        return false;
    }
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider FontProviderINSTANCE, int fieldId) {
        // A whole-provider change sets 0x1, which is part of both font masks, 0x45 and 0x49; a
        // single font property sets only its own bit.
        if (fieldId == fi.selbenix.booklibraryui.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == fi.selbenix.booklibraryui.BR.playerTocEntryTitleFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == fi.selbenix.booklibraryui.BR.playerTocEntryDurationFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider ColorProviderINSTANCE, int fieldId) {
        // 0x2 is part of both tint masks, 0x52 and 0x62, so a whole-provider change refreshes both
        // tints.
        if (fieldId == fi.selbenix.booklibraryui.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == fi.selbenix.booklibraryui.BR.playerTocEntryProgressBarTintColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == fi.selbenix.booklibraryui.BR.playerTocEntryProgressBarBackgroundTintColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        // Flags are taken and cleared under the lock, so bits set during this pass survive for the
        // next one.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The progress tint stays a boxed Integer while the background tint is unboxed to an int.
        java.lang.Integer playerTocEntryProgressBarTintColorProviderValue = null;
        android.graphics.Typeface playerTocEntryTitleFontProviderValue = null;
        int playerTocEntryProgressBarBackgroundTintColorProviderValue = 0;
        android.graphics.Typeface playerTocEntryDurationFontProviderValue = null;

        // 0x52 is the progress tint (0x10), color provider (0x2) or invalidate-all (0x40).
        if ((dirtyFlags & 0x52L) != 0) {



                    // Slot 1 is registered only in this block; the background-tint block reads
                    // ColorProvider without registering.
                    updateRegistration(1, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                    // read ColorProvider.INSTANCE.getPlayerTocEntryProgressBarTintColor()
                    playerTocEntryProgressBarTintColorProviderValue = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getPlayerTocEntryProgressBarTintColor();
        }
        // 0x45 is the title font (0x4), the font provider (0x1) or invalidate-all (0x40); this
        // block registers slot 0.
        if ((dirtyFlags & 0x45L) != 0) {



                    updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                    // read FontProvider.INSTANCE.getPlayerTocEntryTitleFont()
                    playerTocEntryTitleFontProviderValue = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getPlayerTocEntryTitleFont();
        }
        // 0x62 is the background tint (0x20), color provider (0x2) or invalidate-all (0x40).
        // safeUnbox turns a null color into 0.
        if ((dirtyFlags & 0x62L) != 0) {



                    // read ColorProvider.INSTANCE.getPlayerTocEntryProgressBarBackgroundTintColor()
                    playerTocEntryProgressBarBackgroundTintColorProviderValue = ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getPlayerTocEntryProgressBarBackgroundTintColor());
        }
        // 0x49 is the duration font (0x8), the font provider (0x1) or invalidate-all (0x40).
        if ((dirtyFlags & 0x49L) != 0) {



                    // read FontProvider.INSTANCE.getPlayerTocEntryDurationFont()
                    playerTocEntryDurationFontProviderValue = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getPlayerTocEntryDurationFont();
        }
        // Example: a playerTocEntryDurationFont change gives dirtyFlags 0x8; of the four masks
        // only 0x8 & 0x49 is non-zero, so only the duration label's typeface is set.
        if ((dirtyFlags & 0x49L) != 0) {

            this.audiobooksTocEntryDurationLabel.setTypeface(playerTocEntryDurationFontProviderValue);
        }
        if ((dirtyFlags & 0x52L) != 0) {
            // api target 21
            if(getBuildSdkInt() >= 21) {

                this.audiobooksTocEntryProgressBar.setProgressTintList(android.content.res.ColorStateList.valueOf(playerTocEntryProgressBarTintColorProviderValue));
            }
        }
        if ((dirtyFlags & 0x62L) != 0) {

            // Unlike the progress tint, the background tint goes to the BindingStaticProvider
            // helper with no SDK check in this method.
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setProgressBackgroundTint(this.audiobooksTocEntryProgressBar, playerTocEntryProgressBarBackgroundTintColorProviderValue);
        }
        if ((dirtyFlags & 0x45L) != 0) {

            this.audiobooksTocEntryTitleLabel.setTypeface(playerTocEntryTitleFontProviderValue);
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE
        flag 1 (0x2L): fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE
        flag 2 (0x4L): fi.selbenix.booklibraryui.BR.playerTocEntryTitleFont
        flag 3 (0x8L): fi.selbenix.booklibraryui.BR.playerTocEntryDurationFont
        flag 4 (0x10L): fi.selbenix.booklibraryui.BR.playerTocEntryProgressBarTintColor
        flag 5 (0x20L): fi.selbenix.booklibraryui.BR.playerTocEntryProgressBarBackgroundTintColor
        flag 6 (0x40L): invalidate all
    flag mapping end*/
}
