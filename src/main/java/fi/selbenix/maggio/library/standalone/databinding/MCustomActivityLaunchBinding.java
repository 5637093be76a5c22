/*
 * Binds the m_custom_activity_launch layout, whose root is a FrameLayout, to a connection-error
 * text, a progress bar, the root as splash background and a logo image. It looks up the same two
 * ids, launch_activity_connection_error and launch_activity_progress_bar, as
 * MActivityLaunchBinding. Code driving those two views can therefore work with either binding. The
 * inflate overloads inflate and then bind, which throws on the first missing view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MCustomActivityLaunchBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView launchActivityConnectionError;

  @NonNull
  public final ProgressBar launchActivityProgressBar;

  /**
   * The same object as rootView and as getRoot's result; bind casts the root rather than looking
   * up a child.
   */
  @NonNull
  public final FrameLayout mSplashBackgroundView;

  @NonNull
  public final AppCompatImageView mSplashLogoImageView;

  private MCustomActivityLaunchBinding(@NonNull FrameLayout rootView,
      @NonNull TextView launchActivityConnectionError,
      @NonNull ProgressBar launchActivityProgressBar,
      @NonNull FrameLayout mSplashBackgroundView,
      @NonNull AppCompatImageView mSplashLogoImageView) {
    this.rootView = rootView;
    this.launchActivityConnectionError = launchActivityConnectionError;
    this.launchActivityProgressBar = launchActivityProgressBar;
    this.mSplashBackgroundView = mSplashBackgroundView;
    this.mSplashLogoImageView = mSplashLogoImageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MCustomActivityLaunchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MCustomActivityLaunchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attachment happens in the addView call,
    // which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.m_custom_activity_launch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MCustomActivityLaunchBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Lookups go error text, progress bar, then logo, with the root cast in between, and the first
    // miss leaves its id for the message.
    missingId: {
      id = R.id.launch_activity_connection_error;
      TextView launchActivityConnectionError = ViewBindings.findChildViewById(rootView, id);
      if (launchActivityConnectionError == null) {
        break missingId;
      }

      id = R.id.launch_activity_progress_bar;
      ProgressBar launchActivityProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (launchActivityProgressBar == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here, after the two earlier
      // lookups succeed but before the logo lookup.
      FrameLayout mSplashBackgroundView = (FrameLayout) rootView;

      id = R.id.m_splash_logo_image_view;
      AppCompatImageView mSplashLogoImageView = ViewBindings.findChildViewById(rootView, id);
      if (mSplashLogoImageView == null) {
        break missingId;
      }

      // The root is passed as both rootView and mSplashBackgroundView, so background changes apply
      // to the whole layout.
      return new MCustomActivityLaunchBinding((FrameLayout) rootView, launchActivityConnectionError,
          launchActivityProgressBar, mSplashBackgroundView, mSplashLogoImageView);
    }
    // The absent view's id becomes a package:type/entry name; getResourceName throws
    // Resources.NotFoundException if the id has none.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
