/*
 * Holds typed references to the five views of the add-to-playlist item layout. It also offers
 * static factories that either inflate that layout or bind a view that is already inflated. Every
 * factory ends in ViewDataBinding, through inflateInternal or the static bind, passing the layout
 * resource id. The fields are set once in the constructor and never reassigned.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiAddToPlaylistItemBinding extends ViewDataBinding {
    @NonNull
    public final ImageView booklibraryuiAddToPlaylistItemCover;
    @NonNull
    public final FrameLayout booklibraryuiAddToPlaylistItemCoverContainer;
    @NonNull
    public final LinearLayout booklibraryuiAddToPlaylistItemDivider;
    @NonNull
    public final TextView booklibraryuiAddToPlaylistItemTitle;
    @NonNull
    public final LinearLayout booklibraryuiAddToPlaylistItemTopDivider;

    /**
     * Subclasses pass in views they have already looked up. _localFieldCount goes to
     * ViewDataBinding unchanged and must cover every index the subclass later passes to
     * updateRegistration.
     */
    public BooklibraryuiAddToPlaylistItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView booklibraryuiAddToPlaylistItemCover,
            FrameLayout booklibraryuiAddToPlaylistItemCoverContainer,
            LinearLayout booklibraryuiAddToPlaylistItemDivider,
            TextView booklibraryuiAddToPlaylistItemTitle,
            LinearLayout booklibraryuiAddToPlaylistItemTopDivider) {
        super(_bindingComponent, _root, _localFieldCount);
        this.booklibraryuiAddToPlaylistItemCover = booklibraryuiAddToPlaylistItemCover;
        this.booklibraryuiAddToPlaylistItemCoverContainer = booklibraryuiAddToPlaylistItemCoverContainer;
        this.booklibraryuiAddToPlaylistItemDivider = booklibraryuiAddToPlaylistItemDivider;
        this.booklibraryuiAddToPlaylistItemTitle = booklibraryuiAddToPlaylistItemTitle;
        this.booklibraryuiAddToPlaylistItemTopDivider = booklibraryuiAddToPlaylistItemTopDivider;
    }

    @NonNull
    public static BooklibraryuiAddToPlaylistItemBinding inflate(@NonNull LayoutInflater inflater) {
        // The two-argument call resolves to the deprecated (LayoutInflater, Object) overload with
        // a null binding component, so the view is inflated with no parent and is not attached.
        return inflate(inflater, null);
    }

    @NonNull
    public static BooklibraryuiAddToPlaylistItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with a null binding component and is otherwise identical to the four-argument
        // factory, which keeps callers off the deprecated parameter.
        return inflate(inflater, root, attachToRoot, null);
    }

    @NonNull
    @Deprecated
    public static BooklibraryuiAddToPlaylistItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // Every inflate overload ends here. The layout resource id ties the inflated view to this
        // binding type, and the type argument casts the result.
        return ViewDataBinding.<BooklibraryuiAddToPlaylistItemBinding>inflateInternal(inflater, R.layout.booklibraryui_add_to_playlist_item, root, attachToRoot, bindingComponent);
    }

    @NonNull
    @Deprecated
    public static BooklibraryuiAddToPlaylistItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object bindingComponent) {
        // Equivalent to the four-argument form with no parent and attachToRoot false, so the
        // caller has to add the returned root to a parent itself.
        return ViewDataBinding.<BooklibraryuiAddToPlaylistItemBinding>inflateInternal(inflater, R.layout.booklibraryui_add_to_playlist_item, null, false, bindingComponent);
    }

    public static BooklibraryuiAddToPlaylistItemBinding bind(@NonNull View view) {
        // Binds a view already inflated from this layout, using a null binding component.
        return bind(view, null);
    }

    @Deprecated
    public static BooklibraryuiAddToPlaylistItemBinding bind(@NonNull View view,
            @Nullable Object bindingComponent) {
        // Resolves to the static ViewDataBinding.bind, which receives this layout id, and then
        // casts the result to this binding type.
        return (BooklibraryuiAddToPlaylistItemBinding) bind(bindingComponent, view, R.layout.booklibraryui_add_to_playlist_item);
    }
}
