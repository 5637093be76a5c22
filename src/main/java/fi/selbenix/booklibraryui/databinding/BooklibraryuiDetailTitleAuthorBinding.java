/*
 * Gives typed access to the two views of the booklibraryui_detail_title_author layout, an editable
 * title field and an author TextView. A subclass passes both located views to the constructor,
 * along with the tracked observable count. The inflate overloads create the layout with or without
 * a parent, and bind wraps a view that already holds it. The overloads without a component
 * argument pass null to the deprecated ones, which call ViewDataBinding.inflateInternal or bind
 * with the layout id.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBinderMapperImpl;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiDetailTitleAuthorBinding extends ViewDataBinding {
  @NonNull
  public final TextView bookDetailsAuthor;

  /**
   * An EditText, so the user can change the title text in place.
   */
  @NonNull
  public final EditText bookDetailsTitle;

  public BooklibraryuiDetailTitleAuthorBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView bookDetailsAuthor, EditText bookDetailsTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bookDetailsAuthor = bookDetailsAuthor;
    this.bookDetailsTitle = bookDetailsTitle;
  }

  @NonNull
  public static BooklibraryuiDetailTitleAuthorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    DataBindingUtil.getDefaultComponent();
    // With attachToRoot true the new root is added to root; with false, root only supplies layout
    // parameters.
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiDetailTitleAuthorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<BooklibraryuiDetailTitleAuthorBinding>inflateInternal(inflater, R.layout.booklibraryui_detail_title_author, root, attachToRoot, component);
  }

  @NonNull
  public static BooklibraryuiDetailTitleAuthorBinding inflate(@NonNull LayoutInflater inflater) {
    DataBindingUtil.getDefaultComponent();
    return inflate(inflater, null);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiDetailTitleAuthorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<BooklibraryuiDetailTitleAuthorBinding>inflateInternal(inflater, R.layout.booklibraryui_detail_title_author, null, false, component);
  }

  public static BooklibraryuiDetailTitleAuthorBinding bind(@NonNull View view) {
    DataBindingUtil.getDefaultComponent();
    return bind(view, null);
  }

  @Deprecated
  public static BooklibraryuiDetailTitleAuthorBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Returns the binding for this view and layout. The cast assumes the view came from the title
    // and author layout.
    return (BooklibraryuiDetailTitleAuthorBinding)bind(component, view, R.layout.booklibraryui_detail_title_author);
  }
}
