/*
 * Binds the m_fragment_settings_page layout, whose LinearLayout root holds a busy view, a close
 * button, a recycler view and a toolbar, to public final fields. inflate always routes through
 * bind, which checks the four children in order. It either returns a fully populated instance or
 * throws a NullPointerException naming the first missing one.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentSettingsPageBinding implements ViewBinding {
    /**
     * Cast from the bound view, so bind fails with ClassCastException if the layout's root is not
     * a LinearLayout.
     */
    private final LinearLayout rootView;

    public final FrameLayout settingsBusyView;
    public final Button settingsCloseButton;
    public final RecyclerView settingsRecyclerView;
    public final LinearLayout settingsToolbar;

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    private MFragmentSettingsPageBinding(LinearLayout rootView,
                                         FrameLayout settingsBusyView,
                                         Button settingsCloseButton,
                                         RecyclerView settingsRecyclerView,
                                         LinearLayout settingsToolbar) {
        this.rootView = rootView;
        this.settingsBusyView = settingsBusyView;
        this.settingsCloseButton = settingsCloseButton;
        this.settingsRecyclerView = settingsRecyclerView;
        this.settingsToolbar = settingsToolbar;
    }

    public static MFragmentSettingsPageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true the view is added as the parent's last child, so parent must
     * then be non-null.
     */
    public static MFragmentSettingsPageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.m_fragment_settings_page, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Each lookup is nested inside the previous success, so checking stops at the first absent
     * view.
     */
    public static MFragmentSettingsPageBinding bind(View rootView) {
        int id = R.id.settings_busy_view;
        FrameLayout settingsBusyView = ViewBindings.findChildViewById(rootView, id);
        if (settingsBusyView != null) {
            id = R.id.settings_close_button;
            Button settingsCloseButton = ViewBindings.findChildViewById(rootView, id);
            if (settingsCloseButton != null) {
                id = R.id.settings_recycler_view;
                RecyclerView settingsRecyclerView = ViewBindings.findChildViewById(rootView, id);
                if (settingsRecyclerView != null) {
                    id = R.id.settings_toolbar;
                    LinearLayout settingsToolbar = ViewBindings.findChildViewById(rootView, id);
                    if (settingsToolbar != null) {
                        // Reached only when all four lookups returned non-null views.
                        return new MFragmentSettingsPageBinding((LinearLayout) rootView, settingsBusyView, settingsCloseButton, settingsRecyclerView, settingsToolbar
                        );
                    }
                }
            }
        }
        // getResourceName turns the int ID into its package:type/entry name for the message; for
        // example, a missing recycler view reports package:id/settings_recycler_view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
