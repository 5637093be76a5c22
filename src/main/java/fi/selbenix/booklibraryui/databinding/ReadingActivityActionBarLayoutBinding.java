/*
 * Declares the typed views of the reading screen's action bar layout: the title label, the theme
 * button and the TOC button. It also declares the static entry points that create a binding for
 * that layout or attach one to an existing view. Every inflate overload ends in
 * ViewDataBinding.inflateInternal with R.layout.reading_activity_action_bar_layout, and every bind
 * overload ends in ViewDataBinding.bind with the same ID. The subclass
 * ReadingActivityActionBarLayoutBindingImpl fills the fields from its constructor.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class ReadingActivityActionBarLayoutBinding extends ViewDataBinding {
  @NonNull
  public final TextView bookTitleLabel;

  @NonNull
  public final TextView themeButton;

  @NonNull
  public final ImageButton tocButton;

  /**
   * Public so subclasses can pass in the views they looked up; _localFieldCount tells the base
   * class how many observable fields the subclass tracks.
   */
  public ReadingActivityActionBarLayoutBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView bookTitleLabel, TextView themeButton, ImageButton tocButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bookTitleLabel = bookTitleLabel;
    this.themeButton = themeButton;
    this.tocButton = tocButton;
  }

  @NonNull
  public static ReadingActivityActionBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  @Deprecated
  public static ReadingActivityActionBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ReadingActivityActionBarLayoutBinding>inflateInternal(inflater, R.layout.reading_activity_action_bar_layout, root, attachToRoot, component);
  }

  @NonNull
  public static ReadingActivityActionBarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Resolves to the two-argument Object overload with a null component, so the binding is
    // created with no parent and not attached.
    return inflate(inflater, null);
  }

  @NonNull
  @Deprecated
  public static ReadingActivityActionBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ReadingActivityActionBarLayoutBinding>inflateInternal(inflater, R.layout.reading_activity_action_bar_layout, null, false, component);
  }

  public static ReadingActivityActionBarLayoutBinding bind(@NonNull View view) {
    // Same as the deprecated overload with no binding component; FragmentEpub3Binding.bind reaches
    // the action bar through here.
    return bind(view, null);
  }

  @Deprecated
  public static ReadingActivityActionBarLayoutBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The view must come from this layout, since the library chooses the binding from the layout
    // ID and the result is cast to this type.
    return (ReadingActivityActionBarLayoutBinding)bind(component, view, R.layout.reading_activity_action_bar_layout);
  }
}
