/*
 * Base data binding for the sheet list item layout, holding its LinearLayout and TextView. When
 * inflate or bind is called, ViewDataBinding builds a concrete binding for
 * R.layout.audiobooks_sheet_list_item. The overloads without a component argument pass null for
 * it.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class AudiobooksSheetListItemBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout sheetListItem;

  @NonNull
  public final TextView sheetListItemText;

  /**
   * _localFieldCount is handed to ViewDataBinding as the number of observable slots that the
   * concrete binding tracks.
   */
  public AudiobooksSheetListItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout sheetListItem, TextView sheetListItemText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.sheetListItem = sheetListItem;
    this.sheetListItemText = sheetListItemText;
  }

  @NonNull
  public static AudiobooksSheetListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  @Deprecated
  public static AudiobooksSheetListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AudiobooksSheetListItemBinding>inflateInternal(inflater, R.layout.audiobooks_sheet_list_item, root, attachToRoot, component);
  }

  @NonNull
  public static AudiobooksSheetListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // The two-argument call resolves to the component overload, so the view is inflated with no
    // parent and is not attached.
    return inflate(inflater, null);
  }

  @NonNull
  @Deprecated
  public static AudiobooksSheetListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<AudiobooksSheetListItemBinding>inflateInternal(inflater, R.layout.audiobooks_sheet_list_item, null, false, component);
  }

  @NonNull
  public static AudiobooksSheetListItemBinding bind(@NonNull View view) {
    return bind(view, null);
  }

  @NonNull
  @Deprecated
  public static AudiobooksSheetListItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast relies on the view having been inflated from the sheet list item layout.
    return (AudiobooksSheetListItemBinding)bind(component, view, R.layout.audiobooks_sheet_list_item);
  }
}
