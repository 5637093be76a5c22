/*
 * Binds a toggle-style settings item: a FrameLayout root with a title, a description and a
 * MultiToggle from the library's ui.view package. inflate builds the tree from
 * R.layout.settings_item_toggle and passes it to bind. bind checks the three children in turn and
 * calls the private constructor only when all are found; a missing one ends in a
 * NullPointerException that names it.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.MultiToggle;

import androidx.viewbinding.ViewBindings;

public final class SettingsItemToggleBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView settingsItemToggleDescription;

    @NonNull
    public final TextView settingsItemToggleTitle;

    /**
     * Held as the MultiToggle type itself, so callers can use its own API without casting. bind's
     * cast fails if the view under this id is of another type.
     */
    @NonNull
    public final MultiToggle settingsItemToggleToggle;

    @NonNull
    public static SettingsItemToggleBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for inflating with no parent, so the root's own layout_ attributes get no
        // parent-derived layout params and the view is not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SettingsItemToggleBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.settings_item_toggle, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    private SettingsItemToggleBinding(@NonNull FrameLayout rootView,
            @NonNull TextView settingsItemToggleDescription,
            @NonNull TextView settingsItemToggleTitle,
            @NonNull MultiToggle settingsItemToggleToggle) {
        this.rootView = rootView;
        this.settingsItemToggleDescription = settingsItemToggleDescription;
        this.settingsItemToggleTitle = settingsItemToggleTitle;
        this.settingsItemToggleToggle = settingsItemToggleToggle;
    }

    @NonNull
    public static SettingsItemToggleBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.settings_item_toggle_description;
            TextView settingsItemToggleDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (settingsItemToggleDescription == null) {
                break missingId;
            }

            id = R.id.settings_item_toggle_title;
            TextView settingsItemToggleTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (settingsItemToggleTitle == null) {
                break missingId;
            }

            id = R.id.settings_item_toggle_toggle;
            MultiToggle settingsItemToggleToggle = (MultiToggle) ViewBindings.findChildViewById(rootView, id);
            if (settingsItemToggleToggle == null) {
                break missingId;
            }

            return new SettingsItemToggleBinding((FrameLayout) rootView,
                    settingsItemToggleDescription, settingsItemToggleTitle,
                    settingsItemToggleToggle);
        }
        // getResourceName turns the numeric id into its full name in package:type/entry form, for
        // example the settings_item_toggle_title entry when the title lookup broke out. This makes
        // the exception message readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
