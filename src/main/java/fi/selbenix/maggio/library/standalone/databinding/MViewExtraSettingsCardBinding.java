/*
 * Binds the extra-settings card layout: a FrameLayout root with a title, a group description and
 * two LinearLayout containers, one meant for the card's buttons. inflate creates the tree from
 * R.layout.m_view_extra_settings_card and passes it to bind, which is the only caller of the
 * private constructor. bind checks the four children in a fixed order and stops at the first
 * absent one, so every public field of a returned binding is non-null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MViewExtraSettingsCardBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout extraSettingsButtonContainer;

    @NonNull
    public final TextView extraSettingsTitle;

    @NonNull
    public final LinearLayout mExtraSettingsCardViewContainer;

    @NonNull
    public final TextView settingsItemGroupDescription;

    @NonNull
    public static MViewExtraSettingsCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MViewExtraSettingsCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is given only so the inflater can build matching layout params. Attach stays
        // false here and addView below does the attaching, which needs a non-null parent when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.m_view_extra_settings_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    private MViewExtraSettingsCardBinding(@NonNull FrameLayout rootView,
            @NonNull LinearLayout extraSettingsButtonContainer,
            @NonNull TextView extraSettingsTitle,
            @NonNull LinearLayout mExtraSettingsCardViewContainer,
            @NonNull TextView settingsItemGroupDescription) {
        this.rootView = rootView;
        this.extraSettingsButtonContainer = extraSettingsButtonContainer;
        this.extraSettingsTitle = extraSettingsTitle;
        this.mExtraSettingsCardViewContainer = mExtraSettingsCardViewContainer;
        this.settingsItemGroupDescription = settingsItemGroupDescription;
    }

    @NonNull
    public static MViewExtraSettingsCardBinding bind(@NonNull View rootView) {
        int id;
        // Labeled block: each failed lookup breaks out with id still set to the child it was
        // looking for, skipping the return. Falling out of the block therefore always means a view
        // was missing.
        missingId: {
            id = R.id.extra_settings_button_container;
            LinearLayout extraSettingsButtonContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (extraSettingsButtonContainer == null) {
                break missingId;
            }

            id = R.id.extra_settings_title;
            TextView extraSettingsTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (extraSettingsTitle == null) {
                break missingId;
            }

            id = R.id.m_extra_settings_card_view_container;
            LinearLayout mExtraSettingsCardViewContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (mExtraSettingsCardViewContainer == null) {
                break missingId;
            }

            id = R.id.settings_item_group_description;
            TextView settingsItemGroupDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (settingsItemGroupDescription == null) {
                break missingId;
            }

            // The cast requires the root to be a FrameLayout; any other view type throws
            // ClassCastException here, even when all four children were found.
            return new MViewExtraSettingsCardBinding((FrameLayout) rootView,
                    extraSettingsButtonContainer, extraSettingsTitle,
                    mExtraSettingsCardViewContainer, settingsItemGroupDescription);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
