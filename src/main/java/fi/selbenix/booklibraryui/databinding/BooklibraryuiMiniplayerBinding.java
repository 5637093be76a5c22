/*
 * Declares typed references to the miniplayer's views: the root row, the close and play/pause
 * icons, a progress bar with its container, and the remaining-time and title texts. The main
 * layout binding includes this layout and drives it as a child binding. Instances are created by
 * inflation or by binding an existing view, and fields are final, set once in the constructor.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiMiniplayerBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout booklibraryuiMiniplayer;

  @NonNull
  public final ImageView booklibraryuiMiniplayerClose;

  @NonNull
  public final ImageView booklibraryuiMiniplayerPlayPause;

  @NonNull
  public final ProgressBar booklibraryuiMiniplayerProgressBar;

  @NonNull
  public final FrameLayout booklibraryuiMiniplayerProgressBarContainer;

  @NonNull
  public final TextView booklibraryuiMiniplayerRemaining;

  @NonNull
  public final TextView booklibraryuiMiniplayerTitle;

  /**
   * _localFieldCount goes unchanged to ViewDataBinding.
   */
  public BooklibraryuiMiniplayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout booklibraryuiMiniplayer, ImageView booklibraryuiMiniplayerClose,
      ImageView booklibraryuiMiniplayerPlayPause, ProgressBar booklibraryuiMiniplayerProgressBar,
      FrameLayout booklibraryuiMiniplayerProgressBarContainer,
      TextView booklibraryuiMiniplayerRemaining, TextView booklibraryuiMiniplayerTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.booklibraryuiMiniplayer = booklibraryuiMiniplayer;
    this.booklibraryuiMiniplayerClose = booklibraryuiMiniplayerClose;
    this.booklibraryuiMiniplayerPlayPause = booklibraryuiMiniplayerPlayPause;
    this.booklibraryuiMiniplayerProgressBar = booklibraryuiMiniplayerProgressBar;
    this.booklibraryuiMiniplayerProgressBarContainer = booklibraryuiMiniplayerProgressBarContainer;
    this.booklibraryuiMiniplayerRemaining = booklibraryuiMiniplayerRemaining;
    this.booklibraryuiMiniplayerTitle = booklibraryuiMiniplayerTitle;
  }

  @NonNull
  public static BooklibraryuiMiniplayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiMiniplayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates the miniplayer layout and casts the binding created for it; the cast relies on that
    // layout id.
    return (BooklibraryuiMiniplayerBinding)ViewDataBinding.inflateInternal(inflater, R.layout.booklibraryui_miniplayer, root, attachToRoot, component);
  }

  @NonNull
  public static BooklibraryuiMiniplayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiMiniplayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the view is returned detached.
    return (BooklibraryuiMiniplayerBinding)ViewDataBinding.inflateInternal(inflater, R.layout.booklibraryui_miniplayer, null, false, component);
  }

  public static BooklibraryuiMiniplayerBinding bind(@NonNull View view) {
    return bind(view, null);
  }

  @Deprecated
  public static BooklibraryuiMiniplayerBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Binds a view already inflated from the miniplayer layout rather than inflating a new one.
    return (BooklibraryuiMiniplayerBinding)bind(component, view, R.layout.booklibraryui_miniplayer);
  }
}
