/*
 * Binds the m_closeable_webview_with_toolbar layout to its LinearLayout root, a close Button and
 * an androidx Toolbar. The inflate overloads inflate the layout and pass it to bind. bind finds
 * both children by id and throws naming the first one missing. A successful result therefore
 * always has both references set.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MCloseableWebviewWithToolbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button mCloseableWebviewCloseButton;

  /**
   * Typed as the androidx appcompat Toolbar, so it is the class to use when setting it as an
   * activity's support action bar.
   */
  @NonNull
  public final Toolbar mCloseableWebviewToolbar;

  private MCloseableWebviewWithToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull Button mCloseableWebviewCloseButton,
      @NonNull Toolbar mCloseableWebviewToolbar) {
    this.rootView = rootView;
    this.mCloseableWebviewCloseButton = mCloseableWebviewCloseButton;
    this.mCloseableWebviewToolbar = mCloseableWebviewToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MCloseableWebviewWithToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MCloseableWebviewWithToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; the later addView is the only attachment and throws
    // NullPointerException if attachToParent is true with a null parent.
    View root = inflater.inflate(R.layout.m_closeable_webview_with_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MCloseableWebviewWithToolbarBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // The close button is searched for first, so when both views are absent the message names
    // m_closeable_webview_close_button.
    missingId: {
      id = R.id.m_closeable_webview_close_button;
      Button mCloseableWebviewCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (mCloseableWebviewCloseButton == null) {
        break missingId;
      }

      id = R.id.m_closeable_webview_toolbar;
      Toolbar mCloseableWebviewToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mCloseableWebviewToolbar == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after both lookups succeed, so a wrong root type surfaces
      // as ClassCastException, not as a missing-view error.
      return new MCloseableWebviewWithToolbarBinding((LinearLayout) rootView,
          mCloseableWebviewCloseButton, mCloseableWebviewToolbar);
    }
    // getResourceName gives the full package:type/entry name of the absent view for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
