/*
 * Binds the top-bar layout: a LinearLayout root holding a FrameLayout content container and an
 * included tab bar, which gets its own MButtonsTabbarContentBinding. inflate builds the view tree
 * and hands it to bind. bind looks up each child in turn and calls the private constructor only
 * once both are present; otherwise it throws.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MTopBarViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout mContentContainer;

    /**
     * Nested binding for the included tab-bar layout, created in bind from the view found under
     * R.id.m_tabbar_content.
     */
    @NonNull
    public final MButtonsTabbarContentBinding mTabbarContent;

    @NonNull
    public static MTopBarViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MTopBarViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_top_bar_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    private MTopBarViewBinding(@NonNull LinearLayout rootView,
            @NonNull FrameLayout mContentContainer,
            @NonNull MButtonsTabbarContentBinding mTabbarContent) {
        this.rootView = rootView;
        this.mContentContainer = mContentContainer;
        this.mTabbarContent = mTabbarContent;
    }

    @NonNull
    public static MTopBarViewBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.m_content_container;
            FrameLayout mContentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mContentContainer == null) {
                break missingId;
            }

            id = R.id.m_tabbar_content;
            // Looked up as a plain View because it is passed whole to
            // MButtonsTabbarContentBinding.bind, which builds the nested binding from it.
            View mTabbarContent = ViewBindings.findChildViewById(rootView, id);
            if (mTabbarContent == null) {
                break missingId;
            }
            MButtonsTabbarContentBinding binding_mTabbarContent = MButtonsTabbarContentBinding.bind(mTabbarContent);

            return new MTopBarViewBinding((LinearLayout) rootView, mContentContainer,
                    binding_mTabbarContent);
        }
        // Reached only through a break, with id holding the last id assigned. For example, if the
        // container was found but the tab bar was not, id is R.id.m_tabbar_content, and that
        // resource name goes into the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
