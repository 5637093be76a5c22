/*
 * Holds the icon and title views of one book actions menu item. Its static factories either
 * inflate the item layout or bind a view that is already inflated. Each factory hands the layout
 * resource id to ViewDataBinding, which builds the concrete binding; the two view fields are set
 * once in the constructor.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiBookActionsMenuItemBinding extends ViewDataBinding {
    @NonNull
    public final ImageView booklibraryuiBookActionsMenuItemIcon;
    @NonNull
    public final TextView booklibraryuiBookActionsMenuItemTitle;

    /**
     * Subclasses pass in views they have already found. _localFieldCount goes to ViewDataBinding
     * unchanged and must cover every index the subclass registers through updateRegistration.
     */
    public BooklibraryuiBookActionsMenuItemBinding(Object _bindingComponent, View _root,
            int _localFieldCount, ImageView booklibraryuiBookActionsMenuItemIcon,
            TextView booklibraryuiBookActionsMenuItemTitle) {
        super(_bindingComponent, _root, _localFieldCount);
        this.booklibraryuiBookActionsMenuItemIcon = booklibraryuiBookActionsMenuItemIcon;
        this.booklibraryuiBookActionsMenuItemTitle = booklibraryuiBookActionsMenuItemTitle;
    }

    @NonNull
    public static BooklibraryuiBookActionsMenuItemBinding inflate(@NonNull LayoutInflater inflater) {
        // The two-argument call resolves to the (LayoutInflater, Object) overload with a null
        // component, so the item is inflated with no parent and not attached.
        return inflate(inflater, null);
    }

    @NonNull
    public static BooklibraryuiBookActionsMenuItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with a null binding component and is otherwise identical to the four-argument
        // factory.
        return inflate(inflater, root, attachToRoot, null);
    }

    @NonNull
    @Deprecated
    public static BooklibraryuiBookActionsMenuItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // Every inflate overload ends here, where the layout id selects the binding type that is
        // created.
        return ViewDataBinding.<BooklibraryuiBookActionsMenuItemBinding>inflateInternal(inflater, R.layout.booklibraryui_book_actions_menu_item, root, attachToRoot, bindingComponent);
    }

    @NonNull
    @Deprecated
    public static BooklibraryuiBookActionsMenuItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object bindingComponent) {
        // No parent and attachToRoot false, so the caller must add the returned root itself.
        return ViewDataBinding.<BooklibraryuiBookActionsMenuItemBinding>inflateInternal(inflater, R.layout.booklibraryui_book_actions_menu_item, null, false, bindingComponent);
    }

    public static BooklibraryuiBookActionsMenuItemBinding bind(@NonNull View view) {
        // Binds an already inflated item view using a null binding component.
        return bind(view, null);
    }

    @Deprecated
    public static BooklibraryuiBookActionsMenuItemBinding bind(@NonNull View view,
            @Nullable Object bindingComponent) {
        // Calls the static ViewDataBinding.bind with this layout id and casts the result to this
        // type.
        return (BooklibraryuiBookActionsMenuItemBinding) bind(bindingComponent, view, R.layout.booklibraryui_book_actions_menu_item);
    }
}
