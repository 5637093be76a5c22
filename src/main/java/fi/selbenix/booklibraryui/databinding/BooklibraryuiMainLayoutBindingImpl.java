/*
 * Binds the main library screen's views to values read from the FontProvider,
 * ColorStateListProvider and ColorProvider singletons, and drives the included miniplayer binding.
 * Provider or miniplayer change callbacks reach onFieldChange, which ORs a bit into mDirtyFlags.
 * executeBindings later takes and clears those flags under the lock and rereads only the provider
 * values whose masks are hit. It then pushes them to the bottom tab bar, the container and the top
 * tab bar, and finally runs the miniplayer's pending bindings. invalidateAll sets the catch-all
 * bit so every mask matches on the next pass, and mDirtyFlags is touched only inside
 * synchronized(this).
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.R;

public class BooklibraryuiMainLayoutBindingImpl extends BooklibraryuiMainLayoutBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Seven view slots in total. Slot 0, the root, includes the miniplayer layout, and that
        // included binding is stored in slot 3.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(7);
        sIncludes.setIncludes(0, 
            new String[] {"booklibraryui_miniplayer"},
            new int[] {3},
            new int[] {fi.selbenix.booklibraryui.R.layout.booklibraryui_miniplayer});
        // Views that have ids but no binding expressions get fixed slots 4 to 6. The constructor
        // hands these to the superclass as the content frame, the progress bar and the failure
        // text.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.booklibraryui_content_view, 4);
        sViewsWithIds.put(R.id.booklibraryui_waiting_for_content_progress, 5);
        sViewsWithIds.put(R.id.booklibraryui_content_loading_failed, 6);
    }

    public BooklibraryuiMainLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root view and returns a 7-element array indexed by slot, which the
        // private constructor then casts slot by slot.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiMainLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 4 is the number of local observed fields, matching ids 0 to 3 in onFieldChange.
        // Arguments follow the superclass parameter order, not slot order; for example,
        // bindings[2] is the bottom bar.
        super(bindingComponent, root, 4
            , (com.google.android.material.bottomnavigation.BottomNavigationView) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.TextView) bindings[6]
            , (android.widget.FrameLayout) bindings[4]
            , (fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding) bindings[3]
            , (com.google.android.material.tabs.TabLayout) bindings[1]
            , (android.widget.ProgressBar) bindings[5]
            );
        // Tags are cleared on the views this binding writes to. setRootTag then marks the root so
        // the binding can be found from it.
        this.booklibraryuiBottomTabBar.setTag(null);
        this.booklibraryuiContainer.setTag(null);
        // Registers the miniplayer binding as a child of this one.
        setContainedBinding(this.booklibraryuiMiniplayer);
        this.booklibraryuiTopTabBar.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial value with just 0x400 and schedules the first pass. Every
        // mask in executeBindings contains 0x400, so that pass reads and applies everything.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Plain assignment rather than OR: pending per-property bits can be dropped because 0x400
        // alone already matches every mask.
        synchronized(this) {
                mDirtyFlags = 0x400L;
        }
        // The miniplayer is invalidated too, so the executeBindingsOn call at the end of
        // executeBindings fully rebinds it.
        booklibraryuiMiniplayer.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is still waiting for executeBindings, even one that no mask
            // reads. The miniplayer's own pending state is also checked.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (booklibraryuiMiniplayer.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * The layout declares no variables, so nothing is stored, and the method returns true for any
     * id.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passes the same owner down so the miniplayer's observations follow the same lifecycle.
        booklibraryuiMiniplayer.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateRegistration: 0 is fonts, 1 is colour state
        // lists, 2 is the miniplayer and 3 is colours. Returning true reports that flags changed
        // and a rebind is needed; unknown ids return false.
        switch (localFieldId) {
            case 0 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
            case 1 :
                return onChangeColorStateListProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorStateListProvider) object, fieldId);
            case 2 :
                return onChangeBooklibraryuiMiniplayer((fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding) object, fieldId);
            case 3 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
        }
        return false;
    }
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider FontProviderINSTANCE, int fieldId) {
        // _all marks the whole provider as changed, and every mask reading this provider includes
        // its bit. A named property sets only its own bit.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.bottomTabBarItemFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeColorStateListProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorStateListProvider ColorStateListProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.tabBar) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    /**
     * Only _all sets bit 0x4. No mask in executeBindings contains 0x4, so this bit alone causes a
     * pass that updates none of this layout's views and just executes the miniplayer.
     */
    private boolean onChangeBooklibraryuiMiniplayer(fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding BooklibraryuiMiniplayer, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Each colour property has its own bit. A change to tabBarBackgroundColor (0x200) therefore
     * rereads and reapplies only the bottom bar background.
     */
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider ColorProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.mainBackgroundColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.defaultActionBarBackgroundColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.defaultActionBarTitleColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == BR.tabBarBackgroundColor) {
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
        // Snapshot-and-clear under the lock. A callback arriving while views are being updated
        // sets fresh bits for the next pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults stay unused when a mask misses, because each write step below checks the
        // same mask as its read.
        android.graphics.Typeface bottomTabBarItemFontGetValue = null;
        java.lang.Integer colorProviderMainBackgroundColor = null;
        android.content.res.ColorStateList tabBarGetValue = null;
        java.lang.Integer colorProviderTabBarBackgroundColor = null;
        java.lang.Integer colorProviderDefaultActionBarBackgroundColor = null;
        int colorProviderDefaultActionBarTitleColorIntValue = 0;

        // Each mask is one property bit plus its provider's bit plus bit 10. For example, 0x448 =
        // 0x40 (mainBackgroundColor) | 0x8 (ColorProvider) | 0x400 (all), so the colour is reread
        // when any of these bits is set.
        if ((dirtyFlags & 0x448L) != 0) {

                // Re-registers slot 3 on ColorProvider.INSTANCE. This runs on the first pass
                // through 0x400 and again whenever 0x8 or 0x40 is set; the other colour blocks
                // read the same singleton without registering.
                updateRegistration(3, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                // read fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.mainBackgroundColor
                colorProviderMainBackgroundColor = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getMainBackgroundColor();
        }
        // Example: dirtyFlags 0x200 gives 0x200 & 0x608 = 0x200, so this value is read. The masks
        // 0x448, 0x488 and 0x508 all give 0, so those blocks are skipped.
        if ((dirtyFlags & 0x608L) != 0) {

                // read fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.tabBarBackgroundColor
                colorProviderTabBarBackgroundColor = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getTabBarBackgroundColor();
        }
        if ((dirtyFlags & 0x488L) != 0) {

                // read fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.defaultActionBarBackgroundColor
                colorProviderDefaultActionBarBackgroundColor = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getDefaultActionBarBackgroundColor();
        }
        // safeUnbox turns a null Integer into 0, so the int setters below never receive null.
        if ((dirtyFlags & 0x508L) != 0) {

                // read fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.defaultActionBarTitleColor.intValue()
                colorProviderDefaultActionBarTitleColorIntValue = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getDefaultActionBarTitleColor());
        }
        // 0x411 = 0x10 (bottomTabBarItemFont) | 0x1 (FontProvider) | 0x400. Slot 0 is registered
        // before the font is read.
        if ((dirtyFlags & 0x411L) != 0) {

                updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                // read fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.bottomTabBarItemFont
                bottomTabBarItemFontGetValue = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getBottomTabBarItemFont();
        }
        // 0x422 = 0x20 (tabBar) | 0x2 (ColorStateListProvider) | 0x400. Slot 1 is registered
        // before the list is read.
        if ((dirtyFlags & 0x422L) != 0) {

                updateRegistration(1, fi.selbenix.booklibraryui.binding.ColorStateListProvider.INSTANCE);
                // read fi.selbenix.booklibraryui.binding.ColorStateListProvider.INSTANCE.tabBar
                tabBarGetValue = fi.selbenix.booklibraryui.binding.ColorStateListProvider.INSTANCE.getTabBar();
        }
        // batch finished
        if ((dirtyFlags & 0x608L) != 0) {

            // A new ColorDrawable replaces the background each time this mask hits. The Integer is
            // unboxed for the drawable's int constructor.
            this.booklibraryuiBottomTabBar.setBackground(new android.graphics.drawable.ColorDrawable(colorProviderTabBarBackgroundColor));
        }
        if ((dirtyFlags & 0x411L) != 0) {

            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setRichieBottomNavigationViewTypeface(this.booklibraryuiBottomTabBar, bottomTabBarItemFontGetValue);
        }
        if ((dirtyFlags & 0x422L) != 0) {

            // The same ColorStateList drives both the icon tint and the item text colour.
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setBottomNavigationViewItemIconTint(this.booklibraryuiBottomTabBar, tabBarGetValue);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setBottomNavigationViewItemIconTextColor(this.booklibraryuiBottomTabBar, tabBarGetValue);
        }
        if ((dirtyFlags & 0x448L) != 0) {

            this.booklibraryuiContainer.setBackground(new android.graphics.drawable.ColorDrawable(colorProviderMainBackgroundColor));
        }
        if ((dirtyFlags & 0x488L) != 0) {

            this.booklibraryuiTopTabBar.setBackground(new android.graphics.drawable.ColorDrawable(colorProviderDefaultActionBarBackgroundColor));
        }
        if ((dirtyFlags & 0x508L) != 0) {

            // The title colour serves as both the tab indicator colour and the tab text colour.
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setTabIndicatorColor(this.booklibraryuiTopTabBar, colorProviderDefaultActionBarTitleColorIntValue);
            fi.selbenix.booklibraryui.binding.BindingStaticProvider.setTabTextColor(this.booklibraryuiTopTabBar, colorProviderDefaultActionBarTitleColorIntValue);
        }
        // Runs after this layout's views whether or not any mask matched, so the miniplayer's own
        // changes land in the same pass.
        executeBindingsOn(booklibraryuiMiniplayer);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): FontProvider.INSTANCE
        flag 1 (0x2L): ColorStateListProvider.INSTANCE
        flag 2 (0x4L): booklibraryuiMiniplayer
        flag 3 (0x8L): ColorProvider.INSTANCE
        flag 4 (0x10L): FontProvider.INSTANCE.bottomTabBarItemFont
        flag 5 (0x20L): ColorStateListProvider.INSTANCE.tabBar
        flag 6 (0x40L): ColorProvider.INSTANCE.mainBackgroundColor
        flag 7 (0x80L): ColorProvider.INSTANCE.defaultActionBarBackgroundColor
        flag 8 (0x100L): ColorProvider.INSTANCE.defaultActionBarTitleColor
        flag 9 (0x200L): ColorProvider.INSTANCE.tabBarBackgroundColor
        flag 10 (0x400L): all bindings invalidated
    flag mapping end*/
}
