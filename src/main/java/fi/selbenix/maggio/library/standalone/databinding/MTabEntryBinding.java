/*
 * Wraps the inflated tab-entry layout, whose root is a LinearLayout, and gives typed access to its
 * title TextView. Both inflate overloads end in bind, which is the only caller of the private
 * constructor, so an instance exists only once the label has been found.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MTabEntryBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView mTabEntryTitleLabel;

    @NonNull
    public static MTabEntryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MTabEntryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed with attach false so the inflater can build layout params from it
        // while still returning the entry's own root; addView below does the attaching, so
        // attachToParent true with a null parent fails there.
        View root = inflater.inflate(R.layout.m_tab_entry, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    private MTabEntryBinding(@NonNull LinearLayout rootView, @NonNull TextView mTabEntryTitleLabel) {
        this.rootView = rootView;
        this.mTabEntryTitleLabel = mTabEntryTitleLabel;
    }

    @NonNull
    public static MTabEntryBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // id is set before the lookup so that after a break it still names the missing view
            // for the exception message below.
            id = R.id.m_tab_entry_title_label;
            TextView mTabEntryTitleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mTabEntryTitleLabel == null) {
                break missingId;
            }

            return new MTabEntryBinding((LinearLayout) rootView, mTabEntryTitleLabel);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
