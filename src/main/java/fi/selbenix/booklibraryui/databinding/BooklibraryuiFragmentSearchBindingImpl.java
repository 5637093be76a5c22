/*
 * Keeps the search fragment's views in step with three observable style providers and one nested
 * data binding. The constructor maps the layout's tagged views into an eight-slot array, registers
 * the action bar as a contained binding, and calls invalidateAll. Provider property changes arrive
 * through onFieldChange, which sets bits in mDirtyFlags. executeBindings later takes those bits,
 * rereads only the provider values whose masks match, and pushes them into the views. The bits are
 * 0x1 font provider, 0x2 action bar, 0x4 color provider, 0x8 drawable provider, 0x10
 * searchViewFont, 0x20 container color, 0x40 title color, 0x80 field background, and 0x100 full
 * rebind.
 */
package fi.selbenix.booklibraryui.databinding;

import android.graphics.drawable.ColorDrawable;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.R;

public class BooklibraryuiFragmentSearchBindingImpl extends BooklibraryuiFragmentSearchBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slot 0, the root, includes the action bar layout as a full binding stored at slot 7. The
        // other three included layouts are found by id at slots 4 to 6 and are wrapped as plain
        // view bindings in the constructor.
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        sIncludes.setIncludes(0, 
            new String[] {"booklibraryui_custom_action_bar"},
            new int[] {7},
            new int[] {R.layout.booklibraryui_custom_action_bar});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.fragmentSearchBookType, 4);
        sViewsWithIds.put(R.id.booklibrary_search_initial_background, 5);
        sViewsWithIds.put(R.id.booklibrary_book_list_view, 6);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    /**
     * The tagged inner LinearLayout at slot 1, whose background comes from the container color.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView1;
    /**
     * Starts with every bit set; the constructor's invalidateAll then replaces it with 0x100.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public BooklibraryuiFragmentSearchBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree and fills an array of 8 slots using the include and id
        // tables above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private BooklibraryuiFragmentSearchBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 4 covers slots 0 to 3 used by updateRegistration and onFieldChange. An
        // absent entry at slot 4, 5 or 6 passes null instead of a wrapped binding.
        super(bindingComponent, root, 4
            , (bindings[6] != null) ? BooklibraryuiBookListViewBinding.bind((View) bindings[6]) : null
            , (fi.selbenix.booklibraryui.databinding.BooklibraryuiCustomActionBarBinding) bindings[7]
            , (bindings[5] != null) ? BooklibraryuiSearchInitialBackgroundBinding.bind((View) bindings[5]) : null
            , (android.widget.TextView) bindings[3]
            , (bindings[4] != null) ? BooklibraryuiSegmentedControlBookTypeBinding.bind((View) bindings[4]) : null
            , (androidx.appcompat.widget.SearchView) bindings[2]
            );
        // Registers the action bar as a child, so that it is rebound through this binding via
        // executeBindingsOn.
        setContainedBinding(this.booklibraryCustomActionBar);
        // Clears the binding tags that mapBindings used to find these views, which frees the
        // views' tags.
        this.booklibraryuiSearchNoResults.setTag(null);
        this.fragmentSearchSearchView.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        // Tags the root with this binding so that a later bind on the same view can find it.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so any partial bits are replaced by the single
                // full-rebind bit, which every mask in executeBindings includes.
                mDirtyFlags = 0x100L;
        }
        booklibraryCustomActionBar.invalidateAll();
        // Schedules executeBindings instead of running it right away.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the child also counts as pending here.
        if (booklibraryCustomActionBar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwards the owner so that the included action bar observes the same lifecycle.
        booklibraryCustomActionBar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId matches the first argument given to updateRegistration. Returning true
        // tells the base class that a rebind is needed.
        switch (localFieldId) {
            case 0 :
                return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
            case 1 :
                return onChangeBooklibraryCustomActionBar((fi.selbenix.booklibraryui.databinding.BooklibraryuiCustomActionBarBinding) object, fieldId);
            case 2 :
                return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
            case 3 :
                return onChangeDrawableProviderINSTANCE((fi.selbenix.booklibraryui.binding.DrawableProvider) object, fieldId);
        }
        return false;
    }
    private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider FontProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.searchViewFont) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    /**
     * No mask in executeBindings tests 0x2, so this bit only marks this binding as pending; the
     * action bar itself is rebound through executeBindingsOn.
     */
    private boolean onChangeBooklibraryCustomActionBar(fi.selbenix.booklibraryui.databinding.BooklibraryuiCustomActionBarBinding BooklibraryCustomActionBar, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider ColorProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.searchFieldContainerBackgroundColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.bookDetailTitleColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeDrawableProviderINSTANCE(fi.selbenix.booklibraryui.binding.DrawableProvider DrawableProviderINSTANCE, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.searchFieldBackground) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        // The flags are copied and cleared under the lock, so a change that arrives while the
        // views are being updated sets fresh bits for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.graphics.Typeface fontProviderINSTANCEGetSearchViewFont = null;
        int colorColorProviderINSTANCEGetBookDetailTitleColor = 0;
        java.lang.Integer colorProviderINSTANCEGetSearchFieldContainerBackgroundColor = null;
        android.graphics.drawable.GradientDrawable drawableProviderINSTANCESearchFieldBackground = null;

        // 0x188 is 0x80 (searchFieldBackground changed) plus 0x8 (DrawableProvider changed) plus
        // 0x100 (full rebind). The same pattern holds for the masks below.
        if ((dirtyFlags & 0x188L) != 0) {

                // Observes the drawable provider as local field 3, so its later property changes
                // reach onFieldChange case 3.
                updateRegistration(3, fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE);
                // read DrawableProvider.INSTANCE.searchFieldBackground
                drawableProviderINSTANCESearchFieldBackground = fi.selbenix.booklibraryui.binding.DrawableProvider.INSTANCE.getSearchFieldBackground();
        }
        if ((dirtyFlags & 0x111L) != 0) {

                updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
                // read FontProvider.INSTANCE.searchViewFont
                fontProviderINSTANCEGetSearchViewFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getSearchViewFont();
        }
        if ((dirtyFlags & 0x124L) != 0) {

                updateRegistration(2, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
                // read ColorProvider.INSTANCE.searchFieldContainerBackgroundColor
                colorProviderINSTANCEGetSearchFieldContainerBackgroundColor = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getSearchFieldContainerBackgroundColor();
        }
        // Worked case: if only the title color changed, the flags are 0x40. 0x40 & 0x144 is
        // non-zero while the 0x124, 0x111 and 0x188 tests give zero, so only this value is reread
        // and only the text color is set.
        if ((dirtyFlags & 0x144L) != 0) {

                // read ColorProvider.INSTANCE.bookDetailTitleColor
                colorColorProviderINSTANCEGetBookDetailTitleColor = androidx.databinding.ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getBookDetailTitleColor());
        }
        if ((dirtyFlags & 0x144L) != 0) {

            this.booklibraryuiSearchNoResults.setTextColor(colorColorProviderINSTANCEGetBookDetailTitleColor);
        }
        if ((dirtyFlags & 0x111L) != 0) {

            this.booklibraryuiSearchNoResults.setTypeface(fontProviderINSTANCEGetSearchViewFont);
        }
        if ((dirtyFlags & 0x188L) != 0) {

            this.fragmentSearchSearchView.setBackground(drawableProviderINSTANCESearchFieldBackground);
        }
        if ((dirtyFlags & 0x124L) != 0) {

            this.mboundView1.setBackground(new ColorDrawable(colorProviderINSTANCEGetSearchFieldContainerBackgroundColor));
        }
        // Runs the included action bar's pending bindings after this binding's own views are
        // updated.
        executeBindingsOn(booklibraryCustomActionBar);
    }
}
