/*
 * Holds typed references to the views of the activity_audiobook_player layout and builds on the
 * data binding library's ViewDataBinding. Callers get an instance by inflating that layout through
 * an inflate overload, or by wrapping an already inflated view with bind. Each of those overloads
 * funnels into either inflateInternal or the base class bind with the same layout id. The
 * constructor stores each view reference once in a final field, so screens reach the player
 * controls, labels, seek bar and table-of-contents list directly instead of looking them up by id.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.imageview.ShapeableImageView;

import fi.selbenix.booklibraryui.R;

/**
 * Abstract, so callers get instances from the static factories below rather than with new; the
 * public final fields give read access and cannot be reassigned.
 */
public abstract class ActivityAudiobookPlayerBinding extends ViewDataBinding {
  @NonNull
  public final TextView audiobooksAuthorLabel;

  @NonNull
  public final ImageView audiobooksBlurredCover;

  @NonNull
  public final TextView audiobooksBookTitleLabel;

  @NonNull
  public final ImageButton audiobooksCloseButton;

  @NonNull
  public final FrameLayout audiobooksCloseContainer;

  @NonNull
  public final FrameLayout audiobooksCoverContainer;

  @NonNull
  public final FrameLayout audiobooksCoverGradient;

  @NonNull
  public final ShapeableImageView audiobooksCoverImage;

  /**
   * Typed as DrawerLayout, so drawer open and close calls can be made on this field directly
   * without a cast.
   */
  @NonNull
  public final DrawerLayout audiobooksDrawerLayout;

  @NonNull
  public final LinearLayout audiobooksExtraControlsContainer;

  @NonNull
  public final ImageButton audiobooksForwardButton;

  @NonNull
  public final LinearLayout audiobooksNoConnectionContainer;

  @NonNull
  public final TextView audiobooksNoConnectionLabel;

  @NonNull
  public final LinearLayout audiobooksPlayControlsContainer;

  @NonNull
  public final ImageButton audiobooksPlayPauseButton;

  /**
   * Typed as SeekBar, so playback progress and its change listener are set on this field directly.
   */
  @NonNull
  public final SeekBar audiobooksPositionSeekBar;

  @NonNull
  public final ImageButton audiobooksRewindButton;

  @NonNull
  public final LinearLayout audiobooksSeekBarContainer;

  @NonNull
  public final TextView audiobooksSeekBarPositionLabel;

  @NonNull
  public final TextView audiobooksSeekBarRemainingLabel;

  @NonNull
  public final TextView audiobooksSeekBarTotalTimeRemainingLabel;

  @NonNull
  public final ImageButton audiobooksSkipNextButton;

  @NonNull
  public final ImageButton audiobooksSkipPreviousButton;

  @NonNull
  public final Button audiobooksSleepTimerIconButton;

  @NonNull
  public final Button audiobooksSpeedButton;

  @NonNull
  public final ImageButton audiobooksTocButton;

  @NonNull
  public final LinearLayout audiobooksTocDrawer;

  @NonNull
  public final FrameLayout audiobooksTocHeader;

  @NonNull
  public final TextView audiobooksTocHeaderProgress;

  @NonNull
  public final TextView audiobooksTocHeaderRemaining;

  /**
   * A ListView, so its rows are supplied through an adapter.
   */
  @NonNull
  public final ListView audiobooksTocView;

  @NonNull
  public final ConstraintLayout audiobooksTopContainer;

  @NonNull
  public final TextView audiobooksTrackTitleLabel;

  /**
   * The only field without the audiobooks prefix; it is a separate ConstraintLayout from
   * audiobooksTopContainer.
   */
  @NonNull
  public final ConstraintLayout container;

  /**
   * The arguments after _localFieldCount must arrive in exactly this order, one per view, because
   * each is copied into the field of the same name. Swapping two views of the same type, such as
   * two TextView labels, would compile but bind the wrong view.
   */
  public ActivityAudiobookPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView audiobooksAuthorLabel, ImageView audiobooksBlurredCover, TextView audiobooksBookTitleLabel,
      ImageButton audiobooksCloseButton, FrameLayout audiobooksCloseContainer,
      FrameLayout audiobooksCoverContainer, FrameLayout audiobooksCoverGradient,
      ShapeableImageView audiobooksCoverImage, DrawerLayout audiobooksDrawerLayout,
      LinearLayout audiobooksExtraControlsContainer, ImageButton audiobooksForwardButton,
      LinearLayout audiobooksNoConnectionContainer, TextView audiobooksNoConnectionLabel,
      LinearLayout audiobooksPlayControlsContainer, ImageButton audiobooksPlayPauseButton,
      SeekBar audiobooksPositionSeekBar, ImageButton audiobooksRewindButton,
      LinearLayout audiobooksSeekBarContainer, TextView audiobooksSeekBarPositionLabel,
      TextView audiobooksSeekBarRemainingLabel, TextView audiobooksSeekBarTotalTimeRemainingLabel,
      ImageButton audiobooksSkipNextButton, ImageButton audiobooksSkipPreviousButton,
      Button audiobooksSleepTimerIconButton, Button audiobooksSpeedButton,
      ImageButton audiobooksTocButton, LinearLayout audiobooksTocDrawer,
      FrameLayout audiobooksTocHeader, TextView audiobooksTocHeaderProgress,
      TextView audiobooksTocHeaderRemaining, ListView audiobooksTocView,
      ConstraintLayout audiobooksTopContainer, TextView audiobooksTrackTitleLabel,
      ConstraintLayout container) {
    // The base class receives the binding component, the root view and the count of observed
    // variables before any field is assigned, because Java requires the super call first.
    super(_bindingComponent, _root, _localFieldCount);
    this.audiobooksAuthorLabel = audiobooksAuthorLabel;
    this.audiobooksBlurredCover = audiobooksBlurredCover;
    this.audiobooksBookTitleLabel = audiobooksBookTitleLabel;
    this.audiobooksCloseButton = audiobooksCloseButton;
    this.audiobooksCloseContainer = audiobooksCloseContainer;
    this.audiobooksCoverContainer = audiobooksCoverContainer;
    this.audiobooksCoverGradient = audiobooksCoverGradient;
    this.audiobooksCoverImage = audiobooksCoverImage;
    this.audiobooksDrawerLayout = audiobooksDrawerLayout;
    this.audiobooksExtraControlsContainer = audiobooksExtraControlsContainer;
    this.audiobooksForwardButton = audiobooksForwardButton;
    this.audiobooksNoConnectionContainer = audiobooksNoConnectionContainer;
    this.audiobooksNoConnectionLabel = audiobooksNoConnectionLabel;
    this.audiobooksPlayControlsContainer = audiobooksPlayControlsContainer;
    this.audiobooksPlayPauseButton = audiobooksPlayPauseButton;
    this.audiobooksPositionSeekBar = audiobooksPositionSeekBar;
    this.audiobooksRewindButton = audiobooksRewindButton;
    this.audiobooksSeekBarContainer = audiobooksSeekBarContainer;
    this.audiobooksSeekBarPositionLabel = audiobooksSeekBarPositionLabel;
    this.audiobooksSeekBarRemainingLabel = audiobooksSeekBarRemainingLabel;
    this.audiobooksSeekBarTotalTimeRemainingLabel = audiobooksSeekBarTotalTimeRemainingLabel;
    this.audiobooksSkipNextButton = audiobooksSkipNextButton;
    this.audiobooksSkipPreviousButton = audiobooksSkipPreviousButton;
    this.audiobooksSleepTimerIconButton = audiobooksSleepTimerIconButton;
    this.audiobooksSpeedButton = audiobooksSpeedButton;
    this.audiobooksTocButton = audiobooksTocButton;
    this.audiobooksTocDrawer = audiobooksTocDrawer;
    this.audiobooksTocHeader = audiobooksTocHeader;
    this.audiobooksTocHeaderProgress = audiobooksTocHeaderProgress;
    this.audiobooksTocHeaderRemaining = audiobooksTocHeaderRemaining;
    this.audiobooksTocView = audiobooksTocView;
    this.audiobooksTopContainer = audiobooksTopContainer;
    this.audiobooksTrackTitleLabel = audiobooksTrackTitleLabel;
    this.container = container;
  }

  /**
   * With one argument, the null matches the (LayoutInflater, Object) overload. This inflates with
   * no parent, attachToRoot false and a null component, so the returned root is not attached to
   * any view group.
   */
  @NonNull
  public static ActivityAudiobookPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null);
  }

  /**
   * Passes a null binding component to the four-argument overload. When attachToRoot is true the
   * inflated layout is added to root; when it is false, root only supplies layout parameters.
   */
  @NonNull
  public static ActivityAudiobookPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  /**
   * Deprecated overload that takes an explicit binding component and hands every argument, plus
   * the layout id, to inflateInternal, which inflates the layout and returns the typed binding.
   */
  @NonNull
  @Deprecated
  public static ActivityAudiobookPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityAudiobookPlayerBinding>inflateInternal(inflater, R.layout.activity_audiobook_player, root, attachToRoot, component);
  }

  /**
   * Same as the previous overload but with root fixed to null and attachToRoot false, so no parent
   * layout parameters apply to the inflated views.
   */
  @NonNull
  @Deprecated
  public static ActivityAudiobookPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityAudiobookPlayerBinding>inflateInternal(inflater, R.layout.activity_audiobook_player, null, false, component);
  }

  /**
   * Wraps a view that was already inflated from activity_audiobook_player, passing a null
   * component through the two-argument overload.
   */
  public static ActivityAudiobookPlayerBinding bind(@NonNull View view) {
    return bind(view, null);
  }

  @Deprecated
  public static ActivityAudiobookPlayerBinding bind(@NonNull View view, @Nullable Object component) {
    // Delegates to the base class bind with this layout id and casts the result to this binding
    // type.
    return (ActivityAudiobookPlayerBinding)bind(component, view, R.layout.activity_audiobook_player);
  }
}
