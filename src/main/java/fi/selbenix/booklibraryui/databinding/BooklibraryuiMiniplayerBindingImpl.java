/*
 * Applies fonts, colours and tints from the shared FontProvider and ColorProvider singletons to
 * the mini player's title, remaining-time text, background, buttons and progress bar, and
 * reapplies them when either provider reports a change. Each change is recorded as a bit in
 * mDirtyFlags: onFieldChange sets one bit per provider or per property, and invalidateAll sets
 * 0x400. executeBindings takes and clears those bits under the object lock, then reads and applies
 * only the values whose masks match. Construction maps seven views from the root and calls
 * invalidateAll, so the first pass applies everything. The updateRegistration calls keep the
 * providers observed as slots 0 and 1, which routes their notifications back to onFieldChange.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.R;

public class BooklibraryuiMiniplayerBindingImpl extends BooklibraryuiMiniplayerBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The progress bar container is found by its id rather than through a binding tag, and is
        // stored at index 6 of the bindings array.
        sViewsWithIds.put(R.id.booklibraryui_miniplayer_progress_bar_container, 6);
    }

    public BooklibraryuiMiniplayerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 7 is the size of the bindings array: indexes 0 to 5 hold the tagged views and index 6
        // holds the container.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiMiniplayerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 is the number of observed slots: slot 0 for FontProvider and slot 1 for ColorProvider,
        // matching the cases in onFieldChange. The array indexes map as follows: 0 is the root
        // LinearLayout, 4 is close, 3 is play/pause, 5 is the progress bar, 6 is the container, 2
        // is the remaining-time text and 1 is the title.
        super(bindingComponent, root, 2
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ProgressBar) bindings[5]
            , (android.widget.FrameLayout) bindings[6]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        // mapBindings located these views through their tags; once the views are held in fields,
        // the tags are cleared.
        this.booklibraryuiMiniplayer.setTag(null);
        this.booklibraryuiMiniplayerClose.setTag(null);
        this.booklibraryuiMiniplayerPlayPause.setTag(null);
        this.booklibraryuiMiniplayerProgressBar.setTag(null);
        this.booklibraryuiMiniplayerRemaining.setTag(null);
        this.booklibraryuiMiniplayerTitle.setTag(null);
        // Stores this binding on the root, so a later lookup from the view finds the same
        // instance.
        setRootTag(root);
        // Sets 0x400, which every mask in executeBindings contains, so the first pass reads all
        // eight values and sets every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning instead of OR-ing drops other pending bits, which loses nothing
                // because 0x400 alone matches every mask.
                mDirtyFlags = 0x400L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit is a change that executeBindings has not yet applied.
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
        // localFieldId is the registration slot: 0 is FontProvider and 1 is ColorProvider. Any
        // other slot reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
            case 1 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
        }
        return false;
    }
    /**
     * A whole-object change (BR._all) sets the provider bit 0x1, which both font masks contain. A
     * single property sets only its own bit, so only its view is updated. For example,
     * miniplayerRemainingFont sets 0x8, which matches 0x409 but not the title's 0x405.
     */
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider FontProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.miniplayerTitleFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.miniplayerRemainingFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // Properties this layout does not use return false and leave the flags untouched.
        return false;
    }
    /**
     * The same scheme applies to colours: 0x2 for the whole provider appears in all six colour
     * masks. For example, miniplayerButtonTint sets 0x80, and only the mask 0x482 matches it, so
     * the tint is reapplied to both the close button and the play/pause button.
     */
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider ColorProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.miniplayerBackgroundColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.miniplayerTitleColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.miniplayerRemainingColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.miniplayerButtonTint) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.playerTocEntryProgressBarTintColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == BR.playerTocEntryProgressBarBackgroundTintColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Taking a snapshot and clearing it inside the lock means a change that arrives during
        // this pass sets fresh bits for the next rebind instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Each mask is a property bit plus its provider's bit plus 0x400. For example, title colour
        // is 0x20 | 0x2 | 0x400 = 0x422.
        int miniplayerTitleColorJavaLangObjectNull = 0;
        android.graphics.Typeface miniplayerTitleFontInstanceGetMiniplayerTitleFont = null;
        java.lang.Integer miniplayerBackgroundColorInstanceGetMiniplayerBackgroundColor = null;
        int miniplayerRemainingColorJavaLangObjectNull = 0;
        android.graphics.Typeface miniplayerRemainingFontInstanceGetMiniplayerRemainingFont = null;
        java.lang.Integer playerTocEntryProgressBarTintColorInstanceGetPlayerTocEntryProgressBarTintColor = null;
        int playerTocEntryProgressBarBackgroundTintColorJavaLangObjectNull = 0;
        int miniplayerButtonTintJavaLangObjectNull = 0;
        // batch finished
        if ((dirtyFlags & 0x422L) != 0) {
            // Registers ColorProvider.INSTANCE in slot 1, so its property notifications reach
            // onChangeColorProviderINSTANCE.
            updateRegistration(1, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
            // read ColorProvider.INSTANCE.getMiniplayerTitleColor()
            miniplayerTitleColorJavaLangObjectNull = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getMiniplayerTitleColor());
        }
        if ((dirtyFlags & 0x405L) != 0) {
            // Registers FontProvider.INSTANCE in slot 0, so its notifications reach
            // onChangeFontProviderINSTANCE.
            updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
            // read FontProvider.INSTANCE.getMiniplayerTitleFont()
            miniplayerTitleFontInstanceGetMiniplayerTitleFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getMiniplayerTitleFont();
        }
        if ((dirtyFlags & 0x412L) != 0) {
            // read ColorProvider.INSTANCE.getMiniplayerBackgroundColor()
            miniplayerBackgroundColorInstanceGetMiniplayerBackgroundColor = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getMiniplayerBackgroundColor();
        }
        if ((dirtyFlags & 0x442L) != 0) {
            // read ColorProvider.INSTANCE.getMiniplayerRemainingColor()
            miniplayerRemainingColorJavaLangObjectNull = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getMiniplayerRemainingColor());
        }
        if ((dirtyFlags & 0x409L) != 0) {
            // read FontProvider.INSTANCE.getMiniplayerRemainingFont()
            miniplayerRemainingFontInstanceGetMiniplayerRemainingFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getMiniplayerRemainingFont();
        }
        if ((dirtyFlags & 0x502L) != 0) {
            // read ColorProvider.INSTANCE.getPlayerTocEntryProgressBarTintColor()
            playerTocEntryProgressBarTintColorInstanceGetPlayerTocEntryProgressBarTintColor = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getPlayerTocEntryProgressBarTintColor();
        }
        if ((dirtyFlags & 0x602L) != 0) {
            // read ColorProvider.INSTANCE.getPlayerTocEntryProgressBarBackgroundTintColor()
            playerTocEntryProgressBarBackgroundTintColorJavaLangObjectNull = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getPlayerTocEntryProgressBarBackgroundTintColor());
        }
        if ((dirtyFlags & 0x482L) != 0) {
            // read ColorProvider.INSTANCE.getMiniplayerButtonTint()
            miniplayerButtonTintJavaLangObjectNull = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getMiniplayerButtonTint());
        }
        // batch finished
        if ((dirtyFlags & 0x412L) != 0) {
            // api target 1

            this.booklibraryuiMiniplayer.setBackground(new android.graphics.drawable.ColorDrawable(miniplayerBackgroundColorInstanceGetMiniplayerBackgroundColor));
        }
        // One tint value is applied to both the close image and the play/pause image through
        // BindingStaticProvider.setImageViewTint.
        if ((dirtyFlags & 0x482L) != 0) {
            // api target 1

            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.booklibraryuiMiniplayerClose, miniplayerButtonTintJavaLangObjectNull);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.booklibraryuiMiniplayerPlayPause, miniplayerButtonTintJavaLangObjectNull);
        }
        if ((dirtyFlags & 0x502L) != 0) {

                // setProgressTintList is only called from API 21 on. The background tint below
                // goes through BindingStaticProvider without any level check.
                if(androidx.databinding.ViewDataBinding.getBuildSdkInt() >= 21) {
                    // api target 21

                    this.booklibraryuiMiniplayerProgressBar.setProgressTintList(android.content.res.ColorStateList.valueOf(playerTocEntryProgressBarTintColorInstanceGetPlayerTocEntryProgressBarTintColor));
                }
        }
        if ((dirtyFlags & 0x602L) != 0) {
            // api target 1

            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setProgressBackgroundTint(this.booklibraryuiMiniplayerProgressBar, playerTocEntryProgressBarBackgroundTintColorJavaLangObjectNull);
        }
        if ((dirtyFlags & 0x442L) != 0) {
            // api target 1

            this.booklibraryuiMiniplayerRemaining.setTextColor(miniplayerRemainingColorJavaLangObjectNull);
        }
        if ((dirtyFlags & 0x409L) != 0) {
            // api target 1

            this.booklibraryuiMiniplayerRemaining.setTypeface(miniplayerRemainingFontInstanceGetMiniplayerRemainingFont);
        }
        if ((dirtyFlags & 0x422L) != 0) {
            // api target 1

            this.booklibraryuiMiniplayerTitle.setTextColor(miniplayerTitleColorJavaLangObjectNull);
        }
        if ((dirtyFlags & 0x405L) != 0) {
            // api target 1

            this.booklibraryuiMiniplayerTitle.setTypeface(miniplayerTitleFontInstanceGetMiniplayerTitleFont);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): fontProvider
        flag 1 (0x2L): colorProvider
        flag 2 (0x4L): miniplayerTitleFont
        flag 3 (0x8L): miniplayerRemainingFont
        flag 4 (0x10L): miniplayerBackgroundColor
        flag 5 (0x20L): miniplayerTitleColor
        flag 6 (0x40L): miniplayerRemainingColor
        flag 7 (0x80L): miniplayerButtonTint
        flag 8 (0x100L): playerTocEntryProgressBarTintColor
        flag 9 (0x200L): playerTocEntryProgressBarBackgroundTintColor
        flag 10 (0x400L): invalidateAll
    flag mapping end*/
}
