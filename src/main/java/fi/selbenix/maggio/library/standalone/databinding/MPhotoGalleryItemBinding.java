/*
 * Binds one gallery item layout, a zoomable image with a caption and the caption's container.
 * inflate creates the item tree, and bind resolves the three children by id, building the binding
 * only when all are present and otherwise throwing with the name of the first id not found.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.news.photogallery.ZoomImageView;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MPhotoGalleryItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ZoomImageView mGalleryPhoto;

  @NonNull
  public final TextView mGalleryPhotoCaption;

  @NonNull
  public final FrameLayout mGalleryPhotoCaptionContainer;

  private MPhotoGalleryItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ZoomImageView mGalleryPhoto, @NonNull TextView mGalleryPhotoCaption,
      @NonNull FrameLayout mGalleryPhotoCaptionContainer) {
    this.rootView = rootView;
    this.mGalleryPhoto = mGalleryPhoto;
    this.mGalleryPhotoCaption = mGalleryPhotoCaption;
    this.mGalleryPhotoCaptionContainer = mGalleryPhotoCaptionContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPhotoGalleryItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the item root is created detached and must be added to a container by
    // the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPhotoGalleryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, only shapes the root's layout params here; attaching needs a non-null
    // parent and is done separately below.
    View root = inflater.inflate(R.layout.m_photo_gallery_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPhotoGalleryItemBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup leaves this block through the break, and the throw that follows reports the
    // id that was last set.
    missingId: {
      id = R.id.m_gallery_photo;
      // The image view must be a ZoomImageView or a subclass; another type with this id fails with
      // ClassCastException.
      ZoomImageView mGalleryPhoto = (ZoomImageView) ViewBindings.findChildViewById(rootView, id);
      if (mGalleryPhoto == null) {
        break missingId;
      }

      id = R.id.m_gallery_photo_caption;
      TextView mGalleryPhotoCaption = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mGalleryPhotoCaption == null) {
        break missingId;
      }

      // Searched from the root like the caption, so both are found however they nest inside the
      // layout.
      id = R.id.m_gallery_photo_caption_container;
      FrameLayout mGalleryPhotoCaptionContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mGalleryPhotoCaptionContainer == null) {
        break missingId;
      }

      // The root must be a RelativeLayout for this cast to succeed.
      return new MPhotoGalleryItemBinding((RelativeLayout) rootView, mGalleryPhoto,
          mGalleryPhotoCaption, mGalleryPhotoCaptionContainer);
    }
    // For example, a layout without the caption makes id the caption's id here, and the message
    // carries its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
