/*
 * Wraps the inflated book actions menu layout, whose root is a LinearLayout, and exposes only that
 * root. It keeps no other view references and observes nothing. Both inflate overloads end in
 * bind, which checks the root for null and casts it.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.R;

public final class BooklibraryuiBookActionsMenuBinding {
    @NonNull
    private final LinearLayout rootView;

    private BooklibraryuiBookActionsMenuBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @NonNull
    public View getRoot() {
        // Returns the same object as getRootLayout, typed as a plain View.
        return getRootLayout();
    }

    @NonNull
    public LinearLayout getRootLayout() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiBookActionsMenuBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BooklibraryuiBookActionsMenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The view is inflated unattached and added afterwards, so the returned root is the
        // layout's own LinearLayout, which bind casts. parent must be non-null when attachToParent
        // is true.
        View root = inflater.inflate(R.layout.booklibraryui_book_actions_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BooklibraryuiBookActionsMenuBinding bind(@NonNull View rootView) {
        // @NonNull is not enforced at run time, so this explicit check throws with the argument's
        // name.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the view is not a LinearLayout.
        return new BooklibraryuiBookActionsMenuBinding((LinearLayout) rootView);
    }
}
