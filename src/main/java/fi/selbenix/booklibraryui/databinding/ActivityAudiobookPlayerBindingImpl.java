/*
 * Keeps the audiobook player screen's colors, tints, fonts and backgrounds in step with four
 * singleton style providers. Construction maps the inflated hierarchy into a 35-slot array, hands
 * the views to the superclass, clears their layout tags and schedules a full bind. A provider
 * property change reaches onFieldChange by registration slot, and the matching handler ORs that
 * property's bit into mDirtyFlags under the object lock. executeBindings later takes and clears
 * those bits, reads each needed value from the provider's INSTANCE and writes it to the views.
 * Only attributes whose source changed are touched, except after invalidateAll, which re-applies
 * everything.
 */
package fi.selbenix.booklibraryui.databinding;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.R;
import fi.selbenix.booklibraryui.binding.ColorProvider;
import fi.selbenix.booklibraryui.binding.ColorStateListProvider;
import fi.selbenix.booklibraryui.binding.DrawableProvider;
import fi.selbenix.booklibraryui.binding.FontProvider;

public class ActivityAudiobookPlayerBindingImpl extends ActivityAudiobookPlayerBinding  {

    /**
     * The layout includes no other binding layouts, so mapBindings has no include table to follow.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that have ids but no binding expressions, keyed by id to their slots 22 to 34 in the
     * bindings array; slots 0 to 21 are the bound views found by their layout tags.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        sViewsWithIds.put(R.id.audiobooksTopContainer, 22);
        sViewsWithIds.put(R.id.audiobooksBlurredCover, 23);
        sViewsWithIds.put(R.id.container, 24);
        sViewsWithIds.put(R.id.audiobooksCloseContainer, 25);
        sViewsWithIds.put(R.id.audiobooksCoverContainer, 26);
        sViewsWithIds.put(R.id.audiobooksCoverImage, 27);
        sViewsWithIds.put(R.id.audiobooksAuthorLabel, 28);
        sViewsWithIds.put(R.id.audiobooksBookTitleLabel, 29);
        sViewsWithIds.put(R.id.audiobooksExtraControlsContainer, 30);
        sViewsWithIds.put(R.id.audiobooksPlayControlsContainer, 31);
        sViewsWithIds.put(R.id.audiobooksSeekBarContainer, 32);
        sViewsWithIds.put(R.id.audiobooksTocHeader, 33);
        sViewsWithIds.put(R.id.audiobooksTocView, 34);
    }
    /**
     * This is bindings[1], a FrameLayout the superclass does not expose; only executeBindings uses
     * it, to set the player background color.
     */
    @NonNull
    private final android.widget.FrameLayout mboundView1;

    public ActivityAudiobookPlayerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree once and fills a 35-slot array, one slot for each
        // index 0 to 34 used by the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 35, sIncludes, sViewsWithIds));
    }
    private ActivityAudiobookPlayerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 4 is the number of observed local fields, the provider slots 0 to 3 that
        // onFieldChange switches on. Each cast must match the view type declared in the layout at
        // that slot.
        super(bindingComponent, root, 4
            , (android.widget.TextView) bindings[28]
            , (android.widget.ImageView) bindings[23]
            , (android.widget.TextView) bindings[29]
            , (android.widget.ImageButton) bindings[3]
            , (android.widget.FrameLayout) bindings[25]
            , (android.widget.FrameLayout) bindings[26]
            , (android.widget.FrameLayout) bindings[2]
            , (com.google.android.material.imageview.ShapeableImageView) bindings[27]
            , (androidx.drawerlayout.widget.DrawerLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[30]
            , (android.widget.ImageButton) bindings[10]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.TextView) bindings[18]
            , (android.widget.LinearLayout) bindings[31]
            , (android.widget.ImageButton) bindings[9]
            , (android.widget.SeekBar) bindings[13]
            , (android.widget.ImageButton) bindings[8]
            , (android.widget.LinearLayout) bindings[32]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[15]
            , (android.widget.ImageButton) bindings[11]
            , (android.widget.ImageButton) bindings[7]
            , (android.widget.Button) bindings[6]
            , (android.widget.Button) bindings[5]
            , (android.widget.ImageButton) bindings[4]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.FrameLayout) bindings[33]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[21]
            , (android.widget.ListView) bindings[34]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[22]
            , (android.widget.TextView) bindings[12]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[24]
            );
        // Bound views carried layout tags so mapBindings could find them; once the views are
        // captured, each tag is reset to null.
        this.audiobooksCloseButton.setTag(null);
        this.audiobooksCoverGradient.setTag(null);
        this.audiobooksDrawerLayout.setTag(null);
        this.audiobooksForwardButton.setTag(null);
        this.audiobooksNoConnectionContainer.setTag(null);
        this.audiobooksNoConnectionLabel.setTag(null);
        this.audiobooksPlayPauseButton.setTag(null);
        this.audiobooksPositionSeekBar.setTag(null);
        this.audiobooksRewindButton.setTag(null);
        this.audiobooksSeekBarPositionLabel.setTag(null);
        this.audiobooksSeekBarRemainingLabel.setTag(null);
        this.audiobooksSeekBarTotalTimeRemainingLabel.setTag(null);
        this.audiobooksSkipNextButton.setTag(null);
        this.audiobooksSkipPreviousButton.setTag(null);
        this.audiobooksSleepTimerIconButton.setTag(null);
        this.audiobooksSpeedButton.setTag(null);
        this.audiobooksTocButton.setTag(null);
        this.audiobooksTocDrawer.setTag(null);
        this.audiobooksTocHeaderProgress.setTag(null);
        this.audiobooksTocHeaderRemaining.setTag(null);
        this.audiobooksTrackTitleLabel.setTag(null);
        this.mboundView1 = (android.widget.FrameLayout) bindings[1];
        this.mboundView1.setTag(null);
        // Ties this binding to the root view so it can be looked up from the root later.
        setRootTag(root);
        // Sets flag 22 and schedules the first pass, so every provider value is applied at least
        // once.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is an assignment, not an OR, because flag 22 is in every mask in
                // executeBindings and so covers any other pending bit. It also replaces the
                // all-ones start value of mDirtyFlags.
                mDirtyFlags = 0x400000L;
        }
        // Schedules executeBindings instead of running it now, so several invalidations before the
        // pass collapse into one.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, even flag 22 alone, means a pass is still owed; there are no included
            // bindings to check as well.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Any variable id is accepted and reported as set, but nothing is stored, since this
        // binding has no layout variables.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration in executeBindings: 0
        // ColorProvider, 1 DrawableProvider, 2 FontProvider, 3 ColorStateListProvider. A false
        // result, for an unknown slot or field id, means no rebind is requested.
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
        return false;
    }
    /**
     * An _all change sets flag 0. Each named color sets one bit from 4 to 11 (0x10 to 0x800),
     * which executeBindings pairs with flags 0 and 22 in its masks.
     */
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider ColorProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.playerPlayerBackgroundColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.playerMainTintColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.playerSeekBarThumbTintColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.playerNoConnectionBackgroundColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.playerNoConnectionColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == BR.playerTocBackgroundColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == BR.playerTocProgressHeaderProgressColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        else if (fieldId == BR.playerTocProgressHeaderRemainingColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        // A field id this layout does not use leaves the flags unchanged and returns false.
        return false;
    }
    /**
     * Flag 1 marks the whole DrawableProvider as changed. Flag 12 is the cover gradient and flag
     * 13 is the seek bar drawable; each is also rebound by flag 1 or 22.
     */
    private boolean onChangeDrawableProviderINSTANCE(fi.selbenix.booklibraryui.binding.DrawableProvider DrawableProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.playerCoverBackgroundGradient) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        else if (fieldId == BR.playerSeekBar) {
            synchronized(this) {
                    mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        return false;
    }
    /**
     * Flag 2 marks the whole FontProvider, and the seven typefaces take flags 14 to 20. For
     * example, playerSeekBarPositionFont sets 0x20000 (bit 17), which the mask 0x420004 picks up.
     */
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider FontProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.playerSpeedButtonFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x4000L;
            }
            return true;
        }
        else if (fieldId == BR.playerSleepTimerFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x8000L;
            }
            return true;
        }
        else if (fieldId == BR.playerTotalTimeRemainingFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x10000L;
            }
            return true;
        }
        else if (fieldId == BR.playerSeekBarPositionFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x20000L;
            }
            return true;
        }
        else if (fieldId == BR.playerSeekBarRemainingFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x40000L;
            }
            return true;
        }
        else if (fieldId == BR.playerTocProgressHeaderProgress) {
            synchronized(this) {
                    mDirtyFlags |= 0x80000L;
            }
            return true;
        }
        else if (fieldId == BR.playerTocProgressHeaderRemaining) {
            synchronized(this) {
                    mDirtyFlags |= 0x100000L;
            }
            return true;
        }
        return false;
    }
    /**
     * Flag 3 marks the whole ColorStateListProvider, and flag 21 is its one watched value, used
     * for the track title text colors.
     */
    private boolean onChangeColorStateListProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorStateListProvider ColorStateListProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.audiobooksTotalTimeRemaining) {
            synchronized(this) {
                    mDirtyFlags |= 0x200000L;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs on the binding's pass and applies only the groups whose bit is set. Every mask is one
     * property bit OR its provider's bit OR 0x400000. For example, 0x400801 is flags 11, 0 and 22,
     * so a full invalidate, a provider change and a single color change all reach the same branch.
     */
    @Override
    public void executeBindings() {
        // The bits are copied and cleared under the lock before any view work. A change that
        // arrives during the pass then sets fresh bits and schedules another pass instead of being
        // lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The defaults of 0 and null never reach a view, because each value is read and applied
        // under the same mask, for example playerMainTintColor under 0x400021 in both places.
        // safeUnbox turns a null Integer into 0.
        int JAVA_LANG_boolean_playerTocProgressHeaderRemainingColor = 0;
        android.graphics.Typeface playerSeekBarRemainingFont = null;
        android.graphics.Typeface playerTotalTimeRemainingFont = null;
        android.graphics.Typeface playerSleepTimerFont = null;
        int JAVA_LANG_boolean_playerTocProgressHeaderProgressColor = 0;
        android.graphics.drawable.LayerDrawable playerSeekBar = null;
        java.lang.Integer playerPlayerBackgroundColor = null;
        int JAVA_LANG_boolean_playerMainTintColor = 0;
        android.graphics.Typeface playerSeekBarPositionFont = null;
        android.graphics.Typeface playerTocProgressHeaderRemaining = null;
        java.lang.Integer playerTocBackgroundColor = null;
        java.lang.Integer playerNoConnectionBackgroundColor = null;
        int JAVA_LANG_boolean_playerNoConnectionColor = 0;
        android.content.res.ColorStateList audiobooksTotalTimeRemaining = null;
        android.graphics.drawable.GradientDrawable playerCoverBackgroundGradient = null;
        android.graphics.Typeface playerTocProgressHeaderProgress = null;
        int JAVA_LANG_boolean_playerSeekBarThumbTintColor = 0;
        android.graphics.Typeface playerSpeedButtonFont = null;

        // The providers are singletons, so their values are read straight from INSTANCE
        if ((dirtyFlags & 0x400c01L) != 0) {
            // Registers slot 0 so ColorProvider changes come back through onFieldChange case 0;
            // this runs only when flag 0, 10, 11 or 22 is set.
            updateRegistration(0, ColorProvider.INSTANCE);
            // The outer mask 0x400c01 joins flags 10 and 11 (and 0). Each inner test then picks out the
            // single color that changed.
            if ((dirtyFlags & 0x400801L) != 0) {
                        // read ColorProvider.playerTocProgressHeaderRemainingColor
                        JAVA_LANG_boolean_playerTocProgressHeaderRemainingColor = safeUnbox(ColorProvider.INSTANCE.getPlayerTocProgressHeaderRemainingColor());
            }
            // Flag 10 is the progress header color.
            if ((dirtyFlags & 0x400401L) != 0) {
                        // read ColorProvider.playerTocProgressHeaderProgressColor
                        JAVA_LANG_boolean_playerTocProgressHeaderProgressColor = safeUnbox(ColorProvider.INSTANCE.getPlayerTocProgressHeaderProgressColor());
            }
        }
        // 0x402002 is flags 13, 1 and 22; registering slot 1 here routes DrawableProvider changes
        // to case 1.
        if ((dirtyFlags & 0x402002L) != 0) {
                    updateRegistration(1, DrawableProvider.INSTANCE);
                    // read DrawableProvider.playerSeekBar
                    playerSeekBar = DrawableProvider.INSTANCE.getPlayerSeekBar();
        }
        // This value stays a boxed Integer, so the provider must return non-null: new
        // ColorDrawable at the end unboxes it.
        if ((dirtyFlags & 0x400011L) != 0) {
                    // read ColorProvider.playerPlayerBackgroundColor
                    playerPlayerBackgroundColor = ColorProvider.INSTANCE.getPlayerPlayerBackgroundColor();
        }
        // Flag 5; this one tint value feeds ten calls across nine buttons below.
        if ((dirtyFlags & 0x400021L) != 0) {
                    // read ColorProvider.playerMainTintColor
                    JAVA_LANG_boolean_playerMainTintColor = safeUnbox(ColorProvider.INSTANCE.getPlayerMainTintColor());
        }
        // 0x420004 is flags 17, 2 and 22; slot 2 registers the FontProvider.
        if ((dirtyFlags & 0x420004L) != 0) {
                    updateRegistration(2, FontProvider.INSTANCE);
                    // read FontProvider.playerSeekBarPositionFont
                    playerSeekBarPositionFont = FontProvider.INSTANCE.getPlayerSeekBarPositionFont();
        }
        // 0x500004 is flag 20 (0x100000) plus flags 2 and 22.
        if ((dirtyFlags & 0x500004L) != 0) {
                    // read FontProvider.playerTocProgressHeaderRemaining
                    playerTocProgressHeaderRemaining = FontProvider.INSTANCE.getPlayerTocProgressHeaderRemaining();
        }
        // Flag 9; this is boxed like the background color, so a non-null value is needed for the
        // ColorDrawable below.
        if ((dirtyFlags & 0x400201L) != 0) {
                    // read ColorProvider.playerTocBackgroundColor
                    playerTocBackgroundColor = ColorProvider.INSTANCE.getPlayerTocBackgroundColor();
        }
        // Flag 16; the same typeface later goes to two labels.
        if ((dirtyFlags & 0x410004L) != 0) {
                    // read FontProvider.playerTotalTimeRemainingFont
                    playerTotalTimeRemainingFont = FontProvider.INSTANCE.getPlayerTotalTimeRemainingFont();
        }
        // Flag 18, the remaining-time label font.
        if ((dirtyFlags & 0x440004L) != 0) {
                    // read FontProvider.playerSeekBarRemainingFont
                    playerSeekBarRemainingFont = FontProvider.INSTANCE.getPlayerSeekBarRemainingFont();
        }
        // Flag 7; this is boxed and later unboxed by new ColorDrawable, so it must be non-null.
        if ((dirtyFlags & 0x400081L) != 0) {
                    // read ColorProvider.playerNoConnectionBackgroundColor
                    playerNoConnectionBackgroundColor = ColorProvider.INSTANCE.getPlayerNoConnectionBackgroundColor();
        }
        // 0x600008 is flag 21 (0x200000) plus flags 3 and 22. The value is a ColorStateList rather than
        // an int, so it is not unboxed.
        if ((dirtyFlags & 0x600008L) != 0) {
                    // Slot 3 registration routes ColorStateListProvider changes to case 3.
                    updateRegistration(3, ColorStateListProvider.INSTANCE);
                    // read ColorStateListProvider.audiobooksTotalTimeRemaining
                    audiobooksTotalTimeRemaining = ColorStateListProvider.INSTANCE.getAudiobooksTotalTimeRemaining();
        }
        // 0x401002 is flags 12, 1 and 22, the cover gradient.
        if ((dirtyFlags & 0x401002L) != 0) {
                    // read DrawableProvider.playerCoverBackgroundGradient
                    playerCoverBackgroundGradient = DrawableProvider.INSTANCE.getPlayerCoverBackgroundGradient();
        }
        // Flag 15, the sleep timer font.
        if ((dirtyFlags & 0x408004L) != 0) {
                    // read FontProvider.playerSleepTimerFont
                    playerSleepTimerFont = FontProvider.INSTANCE.getPlayerSleepTimerFont();
        }
        // Flag 19, the progress header typeface.
        if ((dirtyFlags & 0x480004L) != 0) {
                    // read FontProvider.playerTocProgressHeaderProgress
                    playerTocProgressHeaderProgress = FontProvider.INSTANCE.getPlayerTocProgressHeaderProgress();
        }
        // Flag 8, the no-connection text color.
        if ((dirtyFlags & 0x400101L) != 0) {
                    // read ColorProvider.playerNoConnectionColor
                    JAVA_LANG_boolean_playerNoConnectionColor = safeUnbox(ColorProvider.INSTANCE.getPlayerNoConnectionColor());
        }
        // Flag 6, the seek bar thumb tint.
        if ((dirtyFlags & 0x400041L) != 0) {
                    // read ColorProvider.playerSeekBarThumbTintColor
                    JAVA_LANG_boolean_playerSeekBarThumbTintColor = safeUnbox(ColorProvider.INSTANCE.getPlayerSeekBarThumbTintColor());
        }
        // Flag 14, the speed button font.
        if ((dirtyFlags & 0x404004L) != 0) {
                    // read FontProvider.playerSpeedButtonFont
                    playerSpeedButtonFont = FontProvider.INSTANCE.getPlayerSpeedButtonFont();
        }
        // The image buttons get an image tint, and the sleep timer and speed buttons get a
        // drawable tint. The speed button also takes the color as its text color.
        if ((dirtyFlags & 0x400021L) != 0) {
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.audiobooksCloseButton, JAVA_LANG_boolean_playerMainTintColor);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.audiobooksForwardButton, JAVA_LANG_boolean_playerMainTintColor);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.audiobooksPlayPauseButton, JAVA_LANG_boolean_playerMainTintColor);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.audiobooksRewindButton, JAVA_LANG_boolean_playerMainTintColor);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.audiobooksSkipNextButton, JAVA_LANG_boolean_playerMainTintColor);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.audiobooksSkipPreviousButton, JAVA_LANG_boolean_playerMainTintColor);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setDrawableTint(this.audiobooksSleepTimerIconButton, JAVA_LANG_boolean_playerMainTintColor);
            this.audiobooksSpeedButton.setTextColor(JAVA_LANG_boolean_playerMainTintColor);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setDrawableTint(this.audiobooksSpeedButton, JAVA_LANG_boolean_playerMainTintColor);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.audiobooksTocButton, JAVA_LANG_boolean_playerMainTintColor);
        }
        if ((dirtyFlags & 0x401002L) != 0) {
            this.audiobooksCoverGradient.setBackground(playerCoverBackgroundGradient);
        }
        if ((dirtyFlags & 0x400081L) != 0) {
            // A new ColorDrawable is made on each pass, so the container's previous background is
            // replaced rather than recolored.
            this.audiobooksNoConnectionContainer.setBackground(new ColorDrawable(playerNoConnectionBackgroundColor));
        }
        if ((dirtyFlags & 0x400101L) != 0) {
            this.audiobooksNoConnectionLabel.setTextColor(JAVA_LANG_boolean_playerNoConnectionColor);
        }
        // The position font is also applied to the no-connection label, so changing it restyles
        // both views.
        if ((dirtyFlags & 0x420004L) != 0) {
            this.audiobooksNoConnectionLabel.setTypeface(playerSeekBarPositionFont);
            this.audiobooksSeekBarPositionLabel.setTypeface(playerSeekBarPositionFont);
        }
        if ((dirtyFlags & 0x402002L) != 0) {
            // The provider's LayerDrawable becomes the seek bar's progress drawable; the thumb is
            // tinted separately under flag 6.
            this.audiobooksPositionSeekBar.setProgressDrawable(playerSeekBar);
        }
        if ((dirtyFlags & 0x400041L) != 0) {
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setSeekBarThumbTint(this.audiobooksPositionSeekBar, JAVA_LANG_boolean_playerSeekBarThumbTintColor);
        }
        if ((dirtyFlags & 0x440004L) != 0) {
            this.audiobooksSeekBarRemainingLabel.setTypeface(playerSeekBarRemainingFont);
        }
        // The track title label shares the total-time-remaining typeface.
        if ((dirtyFlags & 0x410004L) != 0) {
            this.audiobooksSeekBarTotalTimeRemainingLabel.setTypeface(playerTotalTimeRemainingFont);
            this.audiobooksTrackTitleLabel.setTypeface(playerTotalTimeRemainingFont);
        }
        if ((dirtyFlags & 0x408004L) != 0) {
            this.audiobooksSleepTimerIconButton.setTypeface(playerSleepTimerFont);
        }
        if ((dirtyFlags & 0x404004L) != 0) {
            this.audiobooksSpeedButton.setTypeface(playerSpeedButtonFont);
        }
        if ((dirtyFlags & 0x400201L) != 0) {
            this.audiobooksTocDrawer.setBackground(new ColorDrawable(playerTocBackgroundColor));
        }
        if ((dirtyFlags & 0x400401L) != 0) {
            this.audiobooksTocHeaderProgress.setTextColor(JAVA_LANG_boolean_playerTocProgressHeaderProgressColor);
        }
        if ((dirtyFlags & 0x480004L) != 0) {
            this.audiobooksTocHeaderProgress.setTypeface(playerTocProgressHeaderProgress);
        }
        if ((dirtyFlags & 0x400801L) != 0) {
            this.audiobooksTocHeaderRemaining.setTextColor(JAVA_LANG_boolean_playerTocProgressHeaderRemainingColor);
        }
        if ((dirtyFlags & 0x500004L) != 0) {
            this.audiobooksTocHeaderRemaining.setTypeface(playerTocProgressHeaderRemaining);
        }
        // The track title text colors come from a ColorStateList, so they can differ by view
        // state.
        if ((dirtyFlags & 0x600008L) != 0) {
            this.audiobooksTrackTitleLabel.setTextColor(audiobooksTotalTimeRemaining);
        }
        if ((dirtyFlags & 0x400011L) != 0) {
            // Sets the player background on the private FrameLayout from bindings[1].
            this.mboundView1.setBackground(new ColorDrawable(playerPlayerBackgroundColor));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): ColorProvider
        flag 1 (0x2L): DrawableProvider
        flag 2 (0x4L): FontProvider
        flag 3 (0x8L): ColorStateListProvider
        flag 4 (0x10L): ColorProvider.playerPlayerBackgroundColor
        flag 5 (0x20L): ColorProvider.playerMainTintColor
        flag 6 (0x40L): ColorProvider.playerSeekBarThumbTintColor
        flag 7 (0x80L): ColorProvider.playerNoConnectionBackgroundColor
        flag 8 (0x100L): ColorProvider.playerNoConnectionColor
        flag 9 (0x200L): ColorProvider.playerTocBackgroundColor
        flag 10 (0x400L): ColorProvider.playerTocProgressHeaderProgressColor
        flag 11 (0x800L): ColorProvider.playerTocProgressHeaderRemainingColor
        flag 12 (0x1000L): DrawableProvider.playerCoverBackgroundGradient
        flag 13 (0x2000L): DrawableProvider.playerSeekBar
        flag 14 (0x4000L): FontProvider.playerSpeedButtonFont
        flag 15 (0x8000L): FontProvider.playerSleepTimerFont
        flag 16 (0x10000L): FontProvider.playerTotalTimeRemainingFont
        flag 17 (0x20000L): FontProvider.playerSeekBarPositionFont
        flag 18 (0x40000L): FontProvider.playerSeekBarRemainingFont
        flag 19 (0x80000L): FontProvider.playerTocProgressHeaderProgress
        flag 20 (0x100000L): FontProvider.playerTocProgressHeaderRemaining
        flag 21 (0x200000L): ColorStateListProvider.audiobooksTotalTimeRemaining
        flag 22 (0x400000L): null
    flag mapping end*/
}
