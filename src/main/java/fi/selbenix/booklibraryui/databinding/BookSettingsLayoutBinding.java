/*
 * Holds typed references to the root LinearLayout of book_settings_layout and five named children:
 * two labels, a horizontal scroll view and two button containers. inflate builds the view tree and
 * hands it to bind, which looks each child up by id and throws a NullPointerException naming the
 * first id it cannot find. No data is bound; the class only gives typed access to the views.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.R;

import androidx.viewbinding.ViewBindings;

@SuppressWarnings("unused")
public final class BookSettingsLayoutBinding {
  /***
   * The view that this binding inflated.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fontSizeButtonContainer;

  @NonNull
  public final HorizontalScrollView fontSizeButtonScrollView;

  @NonNull
  public final TextView fontSizeLabel;

  @NonNull
  public final LinearLayout themeButtonContainer;

  @NonNull
  public final TextView themesLabel;

  private BookSettingsLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fontSizeButtonContainer,
      @NonNull HorizontalScrollView fontSizeButtonScrollView, @NonNull TextView fontSizeLabel,
      @NonNull LinearLayout themeButtonContainer, @NonNull TextView themesLabel) {
    this.rootView = rootView;
    this.fontSizeButtonContainer = fontSizeButtonContainer;
    this.fontSizeButtonScrollView = fontSizeButtonScrollView;
    this.fontSizeLabel = fontSizeLabel;
    this.themeButtonContainer = themeButtonContainer;
    this.themesLabel = themesLabel;
  }

  @NonNull
  public LinearLayout getRootLayout() {
    // Returns the same object as getRoot, typed as LinearLayout.
    return rootView;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static BookSettingsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the root is built without a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookSettingsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding the view afterwards still lets the parent supply
    // layout params; parent must be non-null when attachToParent is true, since addView is called
    // on it.
    View root = inflater.inflate(R.layout.book_settings_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookSettingsLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the id of the first missing one is reported.
    int id;
    // Each break leaves this labeled block with id still set to the failed lookup; only a full set
    // of views returns from inside it.
    missingId: {
      id = R.id.fontSizeButtonContainer;
      LinearLayout fontSizeButtonContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (fontSizeButtonContainer == null) {
        break missingId;
      }

      id = R.id.fontSizeButtonScrollView;
      HorizontalScrollView fontSizeButtonScrollView = (HorizontalScrollView) ViewBindings.findChildViewById(rootView, id);
      if (fontSizeButtonScrollView == null) {
        break missingId;
      }

      id = R.id.fontSizeLabel;
      TextView fontSizeLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (fontSizeLabel == null) {
        break missingId;
      }

      id = R.id.themeButtonContainer;
      LinearLayout themeButtonContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (themeButtonContainer == null) {
        break missingId;
      }

      id = R.id.themesLabel;
      TextView themesLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (themesLabel == null) {
        break missingId;
      }

      // The cast expects the root itself to be a LinearLayout.
      return new BookSettingsLayoutBinding((LinearLayout) rootView, fontSizeButtonContainer,
          fontSizeButtonScrollView, fontSizeLabel, themeButtonContainer, themesLabel);
    }
    // getResourceName gives the name in package:type/entry form for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
