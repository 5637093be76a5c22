/*
 * Binds a settings row with an action button, a cancel control and a progress area, all under a
 * LinearLayout root. inflate turns R.layout.settings_item_button into a view tree and hands it to
 * bind. bind resolves the four children in declaration order and builds the binding through the
 * private constructor only when every one is present.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class SettingsItemButtonBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button button;

    /**
     * Typed as TextView, so bind accepts any TextView subclass found under R.id.cancel_button.
     */
    @NonNull
    public final TextView cancelButton;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final LinearLayout progressContainer;

    @NonNull
    public static SettingsItemButtonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SettingsItemButtonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is kept out of inflate so the returned view is the inflated root and not
        // parent. Passing parent still lets the inflater build layout params that fit it.
        View root = inflater.inflate(R.layout.settings_item_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    private SettingsItemButtonBinding(@NonNull LinearLayout rootView, @NonNull Button button,
            @NonNull TextView cancelButton, @NonNull ProgressBar progressBar,
            @NonNull LinearLayout progressContainer) {
        this.rootView = rootView;
        this.button = button;
        this.cancelButton = cancelButton;
        this.progressBar = progressBar;
        this.progressContainer = progressContainer;
    }

    @NonNull
    public static SettingsItemButtonBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.button;
            Button button = (Button) ViewBindings.findChildViewById(rootView, id);
            if (button == null) {
                break missingId;
            }

            id = R.id.cancel_button;
            TextView cancelButton = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.progress_container;
            LinearLayout progressContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (progressContainer == null) {
                break missingId;
            }

            // Casting rootView to LinearLayout fails with ClassCastException if bind is given a
            // root of another type.
            return new SettingsItemButtonBinding((LinearLayout) rootView, button, cancelButton,
                    progressBar, progressContainer);
        }
        // Only one id is reported. If both button and progress_bar were absent, the button lookup
        // breaks first, so the message names the button id and the remaining children are never
        // checked.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
