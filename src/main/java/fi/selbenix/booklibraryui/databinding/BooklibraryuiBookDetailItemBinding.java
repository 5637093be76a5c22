/*
 * Holds typed references to the six views of a book detail item: a left and a right container,
 * each with a title and a description text view. Beyond storing these views it adds no behavior.
 * Its static factories inflate the book detail item layout, or bind an inflated view, through
 * ViewDataBinding, which selects the concrete binding from the layout id.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiBookDetailItemBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout bookDetailContainerLeft;
    @NonNull
    public final LinearLayout bookDetailContainerRight;
    @NonNull
    public final TextView bookDetailLeftDescription;
    @NonNull
    public final TextView bookDetailLeftTitle;
    @NonNull
    public final TextView bookDetailRightDescription;
    @NonNull
    public final TextView bookDetailRightTitle;

    /**
     * Subclasses pass in the views they have already found. _localFieldCount goes to
     * ViewDataBinding unchanged and must cover every index the subclass registers through
     * updateRegistration.
     */
    public BooklibraryuiBookDetailItemBinding(Object _bindingComponent, View _root,
            int _localFieldCount, LinearLayout bookDetailContainerLeft,
            LinearLayout bookDetailContainerRight, TextView bookDetailLeftDescription,
            TextView bookDetailLeftTitle, TextView bookDetailRightDescription,
            TextView bookDetailRightTitle) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bookDetailContainerLeft = bookDetailContainerLeft;
        this.bookDetailContainerRight = bookDetailContainerRight;
        this.bookDetailLeftDescription = bookDetailLeftDescription;
        this.bookDetailLeftTitle = bookDetailLeftTitle;
        this.bookDetailRightDescription = bookDetailRightDescription;
        this.bookDetailRightTitle = bookDetailRightTitle;
    }

    @NonNull
    public static BooklibraryuiBookDetailItemBinding inflate(@NonNull LayoutInflater inflater) {
        // The two-argument call resolves to the (LayoutInflater, Object) overload with a null
        // component, so the view is inflated with no parent.
        return inflate(inflater, null);
    }

    @NonNull
    public static BooklibraryuiBookDetailItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with a null binding component and otherwise matches the four-argument factory,
        // so callers avoid the deprecated parameter.
        return inflate(inflater, root, attachToRoot, null);
    }

    @NonNull
    @Deprecated
    public static BooklibraryuiBookDetailItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // Every inflate overload ends here. The layout resource id decides which binding is
        // created, and the type argument casts it to this class.
        return ViewDataBinding.<BooklibraryuiBookDetailItemBinding>inflateInternal(inflater, R.layout.booklibraryui_book_detail_item, root, attachToRoot, bindingComponent);
    }

    @NonNull
    @Deprecated
    public static BooklibraryuiBookDetailItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object bindingComponent) {
        // No parent and attachToRoot false, so the caller must add the returned root to a parent
        // itself.
        return ViewDataBinding.<BooklibraryuiBookDetailItemBinding>inflateInternal(inflater, R.layout.booklibraryui_book_detail_item, null, false, bindingComponent);
    }

    public static BooklibraryuiBookDetailItemBinding bind(@NonNull View view) {
        // Binds an already inflated detail item view using a null binding component.
        return bind(view, null);
    }

    @Deprecated
    public static BooklibraryuiBookDetailItemBinding bind(@NonNull View view,
            @Nullable Object bindingComponent) {
        // Calls the static ViewDataBinding.bind with this layout id and casts the result to this
        // binding type.
        return (BooklibraryuiBookDetailItemBinding) bind(bindingComponent, view, R.layout.booklibraryui_book_detail_item);
    }
}
