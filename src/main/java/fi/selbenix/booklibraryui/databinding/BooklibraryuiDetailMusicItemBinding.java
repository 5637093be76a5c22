/*
 * Gives typed access to the views of the booklibraryui_detail_music_item layout, which is a song
 * row with title and artist text, a cover, action icons and two dividers. The abstract class holds
 * only the view references and the factory methods, and a subclass passes the located views to the
 * constructor. The inflate and bind overloads that take no component look up the default binding
 * component. They forward it to the deprecated overloads, which inflate the layout through
 * ViewDataBinding.inflateInternal or wrap a view that already holds it through
 * ViewDataBinding.bind.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBinderMapperImpl;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiDetailMusicItemBinding extends ViewDataBinding {
  @NonNull
  public final TextView booklibraryuiDetailMusicItemArtist;

  @NonNull
  public final ImageView booklibraryuiDetailMusicItemCaret;

  @NonNull
  public final ImageView booklibraryuiDetailMusicItemCover;

  @NonNull
  public final FrameLayout booklibraryuiDetailMusicItemCoverContainer;

  @NonNull
  public final LinearLayout booklibraryuiDetailMusicItemDivider;

  @NonNull
  public final ImageView booklibraryuiDetailMusicItemDragHandle;

  @NonNull
  public final ImageView booklibraryuiDetailMusicItemPlay;

  @NonNull
  public final ImageView booklibraryuiDetailMusicItemPlaying;

  @NonNull
  public final ImageView booklibraryuiDetailMusicItemRemove;

  @NonNull
  public final TextView booklibraryuiDetailMusicItemTitle;

  @NonNull
  public final LinearLayout booklibraryuiDetailMusicItemTopDivider;

  public BooklibraryuiDetailMusicItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView booklibraryuiDetailMusicItemArtist,
      ImageView booklibraryuiDetailMusicItemCaret, ImageView booklibraryuiDetailMusicItemCover,
      FrameLayout booklibraryuiDetailMusicItemCoverContainer,
      LinearLayout booklibraryuiDetailMusicItemDivider,
      ImageView booklibraryuiDetailMusicItemDragHandle, ImageView booklibraryuiDetailMusicItemPlay,
      ImageView booklibraryuiDetailMusicItemPlaying, ImageView booklibraryuiDetailMusicItemRemove,
      TextView booklibraryuiDetailMusicItemTitle,
      LinearLayout booklibraryuiDetailMusicItemTopDivider) {
    // _localFieldCount tells ViewDataBinding how many observable objects the subclass tracks by
    // local field id. The subclass in this document passes 2.
    super(_bindingComponent, _root, _localFieldCount);
    this.booklibraryuiDetailMusicItemArtist = booklibraryuiDetailMusicItemArtist;
    this.booklibraryuiDetailMusicItemCaret = booklibraryuiDetailMusicItemCaret;
    this.booklibraryuiDetailMusicItemCover = booklibraryuiDetailMusicItemCover;
    this.booklibraryuiDetailMusicItemCoverContainer = booklibraryuiDetailMusicItemCoverContainer;
    this.booklibraryuiDetailMusicItemDivider = booklibraryuiDetailMusicItemDivider;
    this.booklibraryuiDetailMusicItemDragHandle = booklibraryuiDetailMusicItemDragHandle;
    this.booklibraryuiDetailMusicItemPlay = booklibraryuiDetailMusicItemPlay;
    this.booklibraryuiDetailMusicItemPlaying = booklibraryuiDetailMusicItemPlaying;
    this.booklibraryuiDetailMusicItemRemove = booklibraryuiDetailMusicItemRemove;
    this.booklibraryuiDetailMusicItemTitle = booklibraryuiDetailMusicItemTitle;
    this.booklibraryuiDetailMusicItemTopDivider = booklibraryuiDetailMusicItemTopDivider;
  }

  @NonNull
  public static BooklibraryuiDetailMusicItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default component, which stays null unless one was set through
    // DataBindingUtil.setDefaultComponent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiDetailMusicItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout by its resource id and returns the binding made for its
    // root. When attachToRoot is false, root only supplies layout parameters and the new view is
    // not added to it.
    return ViewDataBinding.<BooklibraryuiDetailMusicItemBinding>inflateInternal(inflater, R.layout.booklibraryui_detail_music_item, root, attachToRoot, component);
  }

  @NonNull
  public static BooklibraryuiDetailMusicItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiDetailMusicItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes no parent, so the inflated view gets no parent layout parameters and the caller must
    // add it to a hierarchy.
    return ViewDataBinding.<BooklibraryuiDetailMusicItemBinding>inflateInternal(inflater, R.layout.booklibraryui_detail_music_item, null, false, component);
  }

  public static BooklibraryuiDetailMusicItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BooklibraryuiDetailMusicItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The static ViewDataBinding.bind looks up or creates the binding for the view and layout id.
    // The cast assumes the view was inflated from this music item layout.
    return (BooklibraryuiDetailMusicItemBinding)bind(component, view, R.layout.booklibraryui_detail_music_item);
  }
}
