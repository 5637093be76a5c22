/*
 * Holds typed references to the views of the detail cover header layout, with the same entry
 * points as the action bar binding. bind wraps an existing view tree and the inflate overloads
 * create one, and all of them resolve through ViewDataBinding with the header's layout id. The
 * fields hold images, text views, LinearLayout containers, one progress bar, one ConstraintLayout
 * and a nested progress overlay binding. Values arrive only through the constructor, which a
 * subclass calls after locating the views, so this class does no lookup itself.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBinderMapperImpl;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

/**
 * Binding for layout R.layout.booklibraryui_detail_cover_header.
 */
public abstract class BooklibraryuiDetailCoverHeaderBinding extends ViewDataBinding {
  /**
   * All 34 view fields are public and final. Callers read them directly after binding, and each
   * keeps the object the constructor was given for the binding's whole lifetime.
   */
  public final ImageView bookDetailsBlurredCover;
  public final ImageView bookDetailsCover;
  public final LinearLayout bookDetailsCoverArtContainer;
  public final FrameLayout bookDetailsCoverGradient;
  /**
   * Several button entries are typed as LinearLayout rather than Button, so without a cast only
   * View and ViewGroup methods are available on them.
   */
  public final LinearLayout bookDetailsEditionButton;
  public final TextView bookDetailsEditionButtonText;
  public final LinearLayout bookDetailsEpub3Button;
  public final TextView bookDetailsEpub3ButtonText;
  public final LinearLayout bookDetailsListenButton;
  public final LinearLayout bookDetailsReadButton;
  public final TextView bookDetailsUpcomingTitle;
  /**
   * This is the only ConstraintLayout field, which is why the androidx constraintlayout widget is
   * imported alongside the platform widgets.
   */
  public final ConstraintLayout booklibraryuiDetailDownloadReviewContainer;
  public final TextView booklibraryuiDetailHeaderDescription;
  public final TextView booklibraryuiDetailReviewCount;
  public final LinearLayout booklibraryuiDetailReviewCountContainer;
  public final LinearLayout booklibraryuiDetailReviewCountStars;
  public final LinearLayout booklibraryuiDetailSecondaryContainer;
  public final LinearLayout booklibraryuiDetailSecondaryDownloadButton;
  public final LinearLayout booklibraryuiDetailSecondaryDownloadButtonBackground;
  public final TextView booklibraryuiDetailSecondaryDownloadButtonLabel;
  /**
   * This is a platform ProgressBar, a separate object from the nested progress overlay binding
   * declared further down.
   */
  public final ProgressBar booklibraryuiDetailSecondaryProgress;
  public final LinearLayout booklibraryuiDetailSecondaryRateButton;
  public final LinearLayout booklibraryuiDetailSecondaryRateButtonBackground;
  public final TextView booklibraryuiDetailSecondaryRateButtonContentLabel;
  public final ImageView booklibraryuiDetailSecondaryRateButtonIcon;
  public final TextView booklibraryuiDetailSecondaryRateButtonLabel;
  public final LinearLayout booklibraryuiDetailSecondaryReadingListButton;
  public final LinearLayout booklibraryuiDetailSecondaryReadingListButtonBackground;
  public final ImageView booklibraryuiDetailSecondaryReadingListButtonImage;
  public final TextView booklibraryuiDetailSecondaryReadingListButtonLabel;
  public final LinearLayout booklibraryuiDetailTitleAuthorBottomContainer;
  public final LinearLayout booklibraryuiDetailTitleAuthorTopContainer;
  /**
   * Unlike the other fields, this holds a binding rather than a View. Its own views are reached
   * through it, and a null passed to the constructor stays null here.
   */
  public final BooklibraryuiProgressOverlayBinding booklibraryuiProgressOverlay;
  /**
   * Fields and constructor parameters follow the same name-sorted order. A subclass must pass
   * views in exactly that order, because many share a type, and a swapped pair of same-typed views
   * would compile but land in the wrong fields.
   */
  public final FrameLayout booklibraryuiSecondaryGradient;

  /**
   * Runs DataBindingUtil's default-component lookup, then delegates to the two-argument overload
   * with a null component.
   */
  public static BooklibraryuiDetailCoverHeaderBinding bind(View root) {
    // Touching the mapper makes sure DataBindingUtil is initialised.
    DataBindingUtil.getDefaultComponent();
    return bind(root, null);
  }

  /**
   * attachToParent follows LayoutInflater rules: when true, the new root is added to _parent.
   * Either way, a non-null _parent supplies layout params for the root.
   */
  public static BooklibraryuiDetailCoverHeaderBinding inflate(LayoutInflater _inflater, ViewGroup _parent,
      boolean attachToParent) {
    DataBindingUtil.getDefaultComponent();
    return inflate(_inflater, _parent, attachToParent, null);
  }

  @Deprecated
  public static BooklibraryuiDetailCoverHeaderBinding bind(View root, Object _bindingComponent) {
    // The cast relies on the binding mapper returning this class's implementation for the detail
    // cover header layout id; any other type throws ClassCastException.
    return (BooklibraryuiDetailCoverHeaderBinding) ViewDataBinding.bind(_bindingComponent, root,
        R.layout.booklibraryui_detail_cover_header);
  }

  @Deprecated
  public static BooklibraryuiDetailCoverHeaderBinding inflate(LayoutInflater _inflater, ViewGroup _parent,
      boolean attachToParent, Object _bindingComponent) {
    // Forwards every argument unchanged; inflateInternal inflates the layout and creates the
    // binding for the inflated root.
    return (BooklibraryuiDetailCoverHeaderBinding) ViewDataBinding.inflateInternal(_inflater,
        R.layout.booklibraryui_detail_cover_header, _parent, attachToParent, _bindingComponent);
  }

  /**
   * Ends the same way as inflate(_inflater, null, false): the root is created detached, with no
   * parent layout params.
   */
  public static BooklibraryuiDetailCoverHeaderBinding inflate(LayoutInflater _inflater) {
    DataBindingUtil.getDefaultComponent();
    return inflate(_inflater, null);
  }

  @Deprecated
  public static BooklibraryuiDetailCoverHeaderBinding inflate(LayoutInflater _inflater, Object _bindingComponent) {
    // Hard-codes a null parent and attachToParent false, so only the component argument differs
    // from the four-argument form.
    return (BooklibraryuiDetailCoverHeaderBinding) ViewDataBinding.inflateInternal(_inflater,
        R.layout.booklibraryui_detail_cover_header, null, false, _bindingComponent);
  }

  /**
   * Takes 34 views after the three base-class arguments and stores each in the field of the same
   * name. Nothing is checked, so null arguments are kept as null.
   */
  public BooklibraryuiDetailCoverHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView bookDetailsBlurredCover,
      ImageView bookDetailsCover, LinearLayout bookDetailsCoverArtContainer, FrameLayout bookDetailsCoverGradient,
      LinearLayout bookDetailsEditionButton, TextView bookDetailsEditionButtonText,
      LinearLayout bookDetailsEpub3Button, TextView bookDetailsEpub3ButtonText,
      LinearLayout bookDetailsListenButton, LinearLayout bookDetailsReadButton, TextView bookDetailsUpcomingTitle,
      ConstraintLayout booklibraryuiDetailDownloadReviewContainer, TextView booklibraryuiDetailHeaderDescription,
      TextView booklibraryuiDetailReviewCount, LinearLayout booklibraryuiDetailReviewCountContainer,
      LinearLayout booklibraryuiDetailReviewCountStars, LinearLayout booklibraryuiDetailSecondaryContainer,
      LinearLayout booklibraryuiDetailSecondaryDownloadButton,
      LinearLayout booklibraryuiDetailSecondaryDownloadButtonBackground,
      TextView booklibraryuiDetailSecondaryDownloadButtonLabel, ProgressBar booklibraryuiDetailSecondaryProgress,
      LinearLayout booklibraryuiDetailSecondaryRateButton,
      LinearLayout booklibraryuiDetailSecondaryRateButtonBackground,
      TextView booklibraryuiDetailSecondaryRateButtonContentLabel,
      ImageView booklibraryuiDetailSecondaryRateButtonIcon, TextView booklibraryuiDetailSecondaryRateButtonLabel,
      LinearLayout booklibraryuiDetailSecondaryReadingListButton,
      LinearLayout booklibraryuiDetailSecondaryReadingListButtonBackground,
      ImageView booklibraryuiDetailSecondaryReadingListButtonImage,
      TextView booklibraryuiDetailSecondaryReadingListButtonLabel,
      LinearLayout booklibraryuiDetailTitleAuthorBottomContainer,
      LinearLayout booklibraryuiDetailTitleAuthorTopContainer,
      BooklibraryuiProgressOverlayBinding booklibraryuiProgressOverlay,
      FrameLayout booklibraryuiSecondaryGradient) {
    // The base class is constructed first with the component, root and _localFieldCount passed
    // straight through; the view fields are assigned only afterwards.
    super(_bindingComponent, _root, _localFieldCount);
    this.bookDetailsBlurredCover = bookDetailsBlurredCover;
    this.bookDetailsCover = bookDetailsCover;
    this.bookDetailsCoverArtContainer = bookDetailsCoverArtContainer;
    this.bookDetailsCoverGradient = bookDetailsCoverGradient;
    this.bookDetailsEditionButton = bookDetailsEditionButton;
    this.bookDetailsEditionButtonText = bookDetailsEditionButtonText;
    this.bookDetailsEpub3Button = bookDetailsEpub3Button;
    this.bookDetailsEpub3ButtonText = bookDetailsEpub3ButtonText;
    this.bookDetailsListenButton = bookDetailsListenButton;
    this.bookDetailsReadButton = bookDetailsReadButton;
    this.bookDetailsUpcomingTitle = bookDetailsUpcomingTitle;
    this.booklibraryuiDetailDownloadReviewContainer = booklibraryuiDetailDownloadReviewContainer;
    this.booklibraryuiDetailHeaderDescription = booklibraryuiDetailHeaderDescription;
    this.booklibraryuiDetailReviewCount = booklibraryuiDetailReviewCount;
    this.booklibraryuiDetailReviewCountContainer = booklibraryuiDetailReviewCountContainer;
    this.booklibraryuiDetailReviewCountStars = booklibraryuiDetailReviewCountStars;
    this.booklibraryuiDetailSecondaryContainer = booklibraryuiDetailSecondaryContainer;
    this.booklibraryuiDetailSecondaryDownloadButton = booklibraryuiDetailSecondaryDownloadButton;
    this.booklibraryuiDetailSecondaryDownloadButtonBackground = booklibraryuiDetailSecondaryDownloadButtonBackground;
    this.booklibraryuiDetailSecondaryDownloadButtonLabel = booklibraryuiDetailSecondaryDownloadButtonLabel;
    this.booklibraryuiDetailSecondaryProgress = booklibraryuiDetailSecondaryProgress;
    this.booklibraryuiDetailSecondaryRateButton = booklibraryuiDetailSecondaryRateButton;
    this.booklibraryuiDetailSecondaryRateButtonBackground = booklibraryuiDetailSecondaryRateButtonBackground;
    this.booklibraryuiDetailSecondaryRateButtonContentLabel = booklibraryuiDetailSecondaryRateButtonContentLabel;
    this.booklibraryuiDetailSecondaryRateButtonIcon = booklibraryuiDetailSecondaryRateButtonIcon;
    this.booklibraryuiDetailSecondaryRateButtonLabel = booklibraryuiDetailSecondaryRateButtonLabel;
    this.booklibraryuiDetailSecondaryReadingListButton = booklibraryuiDetailSecondaryReadingListButton;
    this.booklibraryuiDetailSecondaryReadingListButtonBackground = booklibraryuiDetailSecondaryReadingListButtonBackground;
    this.booklibraryuiDetailSecondaryReadingListButtonImage = booklibraryuiDetailSecondaryReadingListButtonImage;
    this.booklibraryuiDetailSecondaryReadingListButtonLabel = booklibraryuiDetailSecondaryReadingListButtonLabel;
    this.booklibraryuiDetailTitleAuthorBottomContainer = booklibraryuiDetailTitleAuthorBottomContainer;
    this.booklibraryuiDetailTitleAuthorTopContainer = booklibraryuiDetailTitleAuthorTopContainer;
    this.booklibraryuiProgressOverlay = booklibraryuiProgressOverlay;
    this.booklibraryuiSecondaryGradient = booklibraryuiSecondaryGradient;
  }
}
