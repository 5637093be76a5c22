/*
 * Declares the typed binding for the main screen layout and holds the views a caller needs to
 * drive it: the top and bottom tab bars, the container, the content frame, a loading-failed text,
 * a waiting progress bar and a nested miniplayer binding. The constructor takes all seven from the
 * subclass that maps the layout, so every field is set once and stays final. Each inflate and bind
 * overload resolves to inflateInternal or bind with booklibraryui_main_layout, and the short forms
 * add DataBindingUtil's default component.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiMainLayoutBinding extends ViewDataBinding {
  @NonNull
  public final BottomNavigationView booklibraryuiBottomTabBar;

  @NonNull
  public final ConstraintLayout booklibraryuiContainer;

  @NonNull
  public final TextView booklibraryuiContentLoadingFailed;

  @NonNull
  public final FrameLayout booklibraryuiContentView;

  /**
   * This is a child binding rather than a view, so the miniplayer's own bound views are reached
   * through it.
   */
  @NonNull
  public final BooklibraryuiMiniplayerBinding booklibraryuiMiniplayer;

  @NonNull
  public final TabLayout booklibraryuiTopTabBar;

  @NonNull
  public final ProgressBar booklibraryuiWaitingForContentProgress;

  /**
   * The view arguments arrive already found in the inflated tree; _localFieldCount sizes the set
   * of observable objects the subclass tracks.
   */
  public BooklibraryuiMainLayoutBinding(Object _bindingComponent, View _root,
      int _localFieldCount, BottomNavigationView booklibraryuiBottomTabBar,
      ConstraintLayout booklibraryuiContainer, TextView booklibraryuiContentLoadingFailed,
      FrameLayout booklibraryuiContentView, BooklibraryuiMiniplayerBinding booklibraryuiMiniplayer,
      TabLayout booklibraryuiTopTabBar, ProgressBar booklibraryuiWaitingForContentProgress) {
    super(_bindingComponent, _root, _localFieldCount);
    this.booklibraryuiBottomTabBar = booklibraryuiBottomTabBar;
    this.booklibraryuiContainer = booklibraryuiContainer;
    this.booklibraryuiContentLoadingFailed = booklibraryuiContentLoadingFailed;
    this.booklibraryuiContentView = booklibraryuiContentView;
    this.booklibraryuiMiniplayer = booklibraryuiMiniplayer;
    this.booklibraryuiTopTabBar = booklibraryuiTopTabBar;
    this.booklibraryuiWaitingForContentProgress = booklibraryuiWaitingForContentProgress;
  }

  @NonNull
  public static BooklibraryuiMainLayoutBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiMainLayoutBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent,
      @Nullable final Object component) {
    // When attachToParent is true the root is added to parent, and this binding, not the parent,
    // is still returned.
    return ViewDataBinding.<BooklibraryuiMainLayoutBinding>inflateInternal(inflater, R.layout.booklibraryui_main_layout, parent, attachToParent, component);
  }

  @NonNull
  public static BooklibraryuiMainLayoutBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiMainLayoutBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final Object component) {
    // Inflates detached, with no parent and no attachment.
    return ViewDataBinding.<BooklibraryuiMainLayoutBinding>inflateInternal(inflater, R.layout.booklibraryui_main_layout, null, false, component);
  }

  public static BooklibraryuiMainLayoutBinding bind(@NonNull final View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BooklibraryuiMainLayoutBinding bind(@NonNull final View view,
      @Nullable final Object component) {
    // The cast assumes view is the root of booklibraryui_main_layout, the layout id passed here.
    return (BooklibraryuiMainLayoutBinding)bind(component, view, R.layout.booklibraryui_main_layout);
  }
}
