/*
 * Declares the data-binding holder for the booklibraryui_action_bar_playlist layout: a back
 * button, two text buttons, the bar container and a nested binding for a title layout. A subclass
 * supplies these through the constructor. The static inflate and bind methods create or attach an
 * instance through ViewDataBinding using that layout resource and, unless one is given, the
 * default DataBindingComponent.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiActionBarPlaylistBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final LinearLayout booklibraryActionBarPlaylist;

  /**
   * A binding object rather than a view; its own fields give access to the views of the nested
   * title layout.
   */
  @NonNull
  public final BooklibraryuiActionBarTitleBinding booklibraryActionBarTitle;

  @NonNull
  public final TextView booklibraryuiActionBarPlaylistCancelButton;

  @NonNull
  public final TextView booklibraryuiActionBarPlaylistEditButton;

  /**
   * _localFieldCount tells the base class how many observed objects the subclass tracks.
   */
  public BooklibraryuiActionBarPlaylistBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageButton backButton, LinearLayout booklibraryActionBarPlaylist,
      BooklibraryuiActionBarTitleBinding booklibraryActionBarTitle,
      TextView booklibraryuiActionBarPlaylistCancelButton,
      TextView booklibraryuiActionBarPlaylistEditButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backButton = backButton;
    this.booklibraryActionBarPlaylist = booklibraryActionBarPlaylist;
    this.booklibraryActionBarTitle = booklibraryActionBarTitle;
    this.booklibraryuiActionBarPlaylistCancelButton = booklibraryuiActionBarPlaylistCancelButton;
    this.booklibraryuiActionBarPlaylistEditButton = booklibraryuiActionBarPlaylistEditButton;
  }

  @NonNull
  public static BooklibraryuiActionBarPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static BooklibraryuiActionBarPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // root supplies layout params and, when attachToRoot is true, also receives the new view.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiActionBarPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Inflated without a parent, so the root gets no layout params from a container.
    return ViewDataBinding.<BooklibraryuiActionBarPlaylistBinding>inflateInternal(inflater, R.layout.booklibraryui_action_bar_playlist, null, false, bindingComponent);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiActionBarPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return ViewDataBinding.<BooklibraryuiActionBarPlaylistBinding>inflateInternal(inflater, R.layout.booklibraryui_action_bar_playlist, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static BooklibraryuiActionBarPlaylistBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BooklibraryuiActionBarPlaylistBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    // The layout id selects the matching binding, and the cast expects the view to be the root of
    // booklibraryui_action_bar_playlist.
    return (BooklibraryuiActionBarPlaylistBinding)bind(bindingComponent, view, R.layout.booklibraryui_action_bar_playlist);
  }
}
