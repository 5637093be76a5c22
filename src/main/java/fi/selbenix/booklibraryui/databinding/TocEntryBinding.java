/*
 * Declares the two text views of a table-of-contents row, the title and the page number. It also
 * gives static ways to inflate the toc_entry layout or to bind an existing view of it. The inflate
 * overloads end in ViewDataBinding.inflateInternal and the bind overloads in ViewDataBinding.bind,
 * both keyed by R.layout.toc_entry. TocEntryBindingImpl is the subclass that fills the fields.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class TocEntryBinding extends ViewDataBinding {
  @NonNull
  public final TextView tocEntryPageNumberLabel;

  @NonNull
  public final TextView tocEntryTitleLabel;

  /**
   * The page number view comes before the title view, and subclasses must pass them in that order.
   */
  public TocEntryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView tocEntryPageNumberLabel, TextView tocEntryTitleLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tocEntryPageNumberLabel = tocEntryPageNumberLabel;
    this.tocEntryTitleLabel = tocEntryTitleLabel;
  }

  @NonNull
  public static TocEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  @Deprecated
  public static TocEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<TocEntryBinding>inflateInternal(inflater, R.layout.toc_entry, root, attachToRoot, component);
  }

  @NonNull
  public static TocEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Picks the two-argument overload with a null component, so the row is inflated with no parent
    // and not attached.
    return inflate(inflater, null);
  }

  @NonNull
  @Deprecated
  public static TocEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<TocEntryBinding>inflateInternal(inflater, R.layout.toc_entry, null, false, component);
  }

  public static TocEntryBinding bind(@NonNull View view) {
    return bind(view, null);
  }

  @Deprecated
  public static TocEntryBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must come from toc_entry, since the result of the lookup by layout ID is cast to
    // this type.
    return (TocEntryBinding)bind(component, view, R.layout.toc_entry);
  }
}
