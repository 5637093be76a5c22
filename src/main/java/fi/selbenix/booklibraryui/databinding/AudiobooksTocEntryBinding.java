/*
 * Declares the data-binding holder for the audiobooks_toc_entry layout, exposing its six views as
 * final fields. A concrete subclass passes the views in through the constructor. The static
 * inflate methods build the layout through ViewDataBinding.inflateInternal, and the bind methods
 * attach a holder to a view already built from that layout. Overloads without a component fall
 * back to the default one from DataBindingUtil.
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
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class AudiobooksTocEntryBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout audiobooksTocEntryDivider;

  @NonNull
  public final TextView audiobooksTocEntryDurationLabel;

  @NonNull
  public final ImageView audiobooksTocEntryIcon;

  @NonNull
  public final ProgressBar audiobooksTocEntryProgressBar;

  @NonNull
  public final FrameLayout audiobooksTocEntryProgressBarContainer;

  @NonNull
  public final TextView audiobooksTocEntryTitleLabel;

  /**
   * _localFieldCount is the number of observed objects the subclass tracks; the views are stored
   * exactly as given.
   */
  public AudiobooksTocEntryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout audiobooksTocEntryDivider, TextView audiobooksTocEntryDurationLabel,
      ImageView audiobooksTocEntryIcon, ProgressBar audiobooksTocEntryProgressBar,
      FrameLayout audiobooksTocEntryProgressBarContainer, TextView audiobooksTocEntryTitleLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.audiobooksTocEntryDivider = audiobooksTocEntryDivider;
    this.audiobooksTocEntryDurationLabel = audiobooksTocEntryDurationLabel;
    this.audiobooksTocEntryIcon = audiobooksTocEntryIcon;
    this.audiobooksTocEntryProgressBar = audiobooksTocEntryProgressBar;
    this.audiobooksTocEntryProgressBarContainer = audiobooksTocEntryProgressBarContainer;
    this.audiobooksTocEntryTitleLabel = audiobooksTocEntryTitleLabel;
  }

  @NonNull
  public static AudiobooksTocEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with the default component from DataBindingUtil; the new view has no parent and is
    // not attached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static AudiobooksTocEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AudiobooksTocEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // With no parent, the inflated root gets no layout params from a container.
    return ViewDataBinding.<AudiobooksTocEntryBinding>inflateInternal(inflater, R.layout.audiobooks_toc_entry, null, false, bindingComponent);
  }

  @NonNull
  @Deprecated
  public static AudiobooksTocEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // When attachToRoot is true the new view is added to root; otherwise root only supplies layout
    // params.
    return ViewDataBinding.<AudiobooksTocEntryBinding>inflateInternal(inflater, R.layout.audiobooks_toc_entry, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static AudiobooksTocEntryBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AudiobooksTocEntryBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    // The layout id selects the matching binding, and the cast expects the view to be the root of
    // audiobooks_toc_entry.
    return (AudiobooksTocEntryBinding)bind(bindingComponent, view, R.layout.audiobooks_toc_entry);
  }
}
