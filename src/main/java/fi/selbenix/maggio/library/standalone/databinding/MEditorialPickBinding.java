/*
 * Binds the editorial-pick layout, giving typed access to its root LinearLayout, an image view and
 * a name text view. Inflation passes through bind, which finds the image, then the name, and
 * builds the object only when both exist.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MEditorialPickBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView mImage;

  @NonNull
  public final TextView mName;

  private MEditorialPickBinding(@NonNull LinearLayout rootView, @NonNull ImageView mImage,
      @NonNull TextView mName) {
    this.rootView = rootView;
    this.mImage = mImage;
    this.mName = mName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MEditorialPickBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent, so the root gets no container layout params and is
    // not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MEditorialPickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_editorial_pick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MEditorialPickBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.m_image;
      ImageView mImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mImage == null) {
        break missingId;
      }

      id = R.id.m_name;
      // A null here means no view below the root carries m_name; the break leaves id set to it for
      // the message below.
      TextView mName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mName == null) {
        break missingId;
      }

      return new MEditorialPickBinding((LinearLayout) rootView, mImage, mName);
    }
    // getResourceName turns the numeric ID into its readable name, so the thrown
    // NullPointerException identifies which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
