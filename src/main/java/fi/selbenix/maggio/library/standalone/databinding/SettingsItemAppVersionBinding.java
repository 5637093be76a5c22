/*
 * Inflates or wraps the settings app-version row and hands out its root LinearLayout and its one
 * TextView. Both inflate overloads inflate the layout unattached, add the root to the parent when
 * asked, then pass it to bind. bind looks the text view up by id and builds the binding; a missing
 * view ends in a NullPointerException carrying the id's resource name.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.maggio.library.standalone.R;

/**
 * Typed handles to the views of the settings_item_app_version layout.
 */
public final class SettingsItemAppVersionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView appVersionTextView;

  private SettingsItemAppVersionBinding(@NonNull LinearLayout rootView, @NonNull TextView appVersionTextView) {
    this.rootView = rootView;
    this.appVersionTextView = appVersionTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsItemAppVersionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsItemAppVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding the view afterwards keeps the returned view the
    // layout root rather than the parent, which bind needs; attachToParent true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.settings_item_app_version, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsItemAppVersionBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block is left through break only when the child is missing, so the code after it
    // runs just for that case, with id still holding the id that was looked up.
    missingId: {
      id = R.id.app_version_text_view;
      TextView appVersionTextView = ViewBindings.findChildViewById(rootView, id);
      if (appVersionTextView == null) {
        break missingId;
      }

      // The cast expects the given root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new SettingsItemAppVersionBinding((LinearLayout) rootView, appVersionTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
