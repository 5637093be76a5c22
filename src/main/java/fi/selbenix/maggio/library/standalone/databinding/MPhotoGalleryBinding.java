/*
 * Gives typed access to the views of the photo gallery screen. inflate builds the tree from the
 * layout and passes its root to bind; bind can also be called on a root inflated elsewhere.
 * Lookups run in a fixed order, and every one must succeed before the binding is built; otherwise
 * an exception names the first id not found.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;

import androidx.viewbinding.ViewBindings;

/**
 * Only bind creates instances; the final fields all refer to views inside the single tree bind was
 * given.
 */
public final class MPhotoGalleryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button mPhotoGalleryCloseButton;

  @NonNull
  public final TextView mPhotoGalleryCountIndicator;

  @NonNull
  public final Toolbar mPhotoGalleryToolbar;

  @NonNull
  public final CustomViewPager mPhotoGalleryViewPager;

  private MPhotoGalleryBinding(@NonNull RelativeLayout rootView,
      @NonNull Button mPhotoGalleryCloseButton, @NonNull TextView mPhotoGalleryCountIndicator,
      @NonNull Toolbar mPhotoGalleryToolbar, @NonNull CustomViewPager mPhotoGalleryViewPager) {
    this.rootView = rootView;
    this.mPhotoGalleryCloseButton = mPhotoGalleryCloseButton;
    this.mPhotoGalleryCountIndicator = mPhotoGalleryCountIndicator;
    this.mPhotoGalleryToolbar = mPhotoGalleryToolbar;
    this.mPhotoGalleryViewPager = mPhotoGalleryViewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is inflated detached, and root layout attributes that need a
    // container are not applied; the caller attaches it later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent only shapes the root's layout params; false keeps the return value the root,
    // and attaching happens in the next step.
    View root = inflater.inflate(R.layout.m_photo_gallery, parent, false);
    // A true attachToParent with a null parent fails at addView, so a parent is required whenever
    // attaching is requested.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPhotoGalleryBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks to the throw after the block, and id still identifies which of the
    // children was absent.
    missingId: {
      id = R.id.m_photo_gallery_close_button;
      Button mPhotoGalleryCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mPhotoGalleryCloseButton == null) {
        break missingId;
      }

      id = R.id.m_photo_gallery_count_indicator;
      TextView mPhotoGalleryCountIndicator = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mPhotoGalleryCountIndicator == null) {
        break missingId;
      }

      id = R.id.m_photo_gallery_toolbar;
      Toolbar mPhotoGalleryToolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (mPhotoGalleryToolbar == null) {
        break missingId;
      }

      id = R.id.m_photo_gallery_view_pager;
      // The view must be a CustomViewPager or a subclass of it; another view type with this id
      // fails the cast with ClassCastException, not the missing-view exception.
      CustomViewPager mPhotoGalleryViewPager = (CustomViewPager) ViewBindings.findChildViewById(rootView, id);
      if (mPhotoGalleryViewPager == null) {
        break missingId;
      }

      // The root must be a RelativeLayout for this cast to succeed.
      return new MPhotoGalleryBinding((RelativeLayout) rootView, mPhotoGalleryCloseButton,
          mPhotoGalleryCountIndicator, mPhotoGalleryToolbar, mPhotoGalleryViewPager);
    }
    // getResourceName gives the id's full resource name, so a missing toolbar is reported by its
    // resource name instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
