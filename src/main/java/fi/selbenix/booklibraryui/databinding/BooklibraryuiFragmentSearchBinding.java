/*
 * Declares the data-binding holder for the search fragment layout. It has public fields for the
 * search box, a no-results text, and four included sub-layouts, and a concrete subclass fills them
 * through the constructor. Every static factory routes into ViewDataBinding.inflateInternal or the
 * base bind with the search layout id, and the library resolves the concrete binding for that
 * layout. The overloads without a component pass null. Keeping views up to date after creation is
 * left to the subclass.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiFragmentSearchBinding extends ViewDataBinding {
  @NonNull
  public final BooklibraryuiBookListViewBinding booklibraryBookListView;

  @NonNull
  public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;

  @NonNull
  public final BooklibraryuiSearchInitialBackgroundBinding booklibrarySearchInitialBackground;

  @NonNull
  public final TextView booklibraryuiSearchNoResults;

  @NonNull
  public final BooklibraryuiSegmentedControlBookTypeBinding fragmentSearchBookType;

  @NonNull
  public final SearchView fragmentSearchSearchView;

  /**
   * _localFieldCount sizes the base class's table of observed objects; the concrete subclass
   * passes 4.
   */
  public BooklibraryuiFragmentSearchBinding(Object _bindingComponent, View _root,
      int _localFieldCount, BooklibraryuiBookListViewBinding booklibraryBookListView,
      BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar,
      BooklibraryuiSearchInitialBackgroundBinding booklibrarySearchInitialBackground,
      TextView booklibraryuiSearchNoResults,
      BooklibraryuiSegmentedControlBookTypeBinding fragmentSearchBookType,
      SearchView fragmentSearchSearchView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.booklibraryBookListView = booklibraryBookListView;
    this.booklibraryCustomActionBar = booklibraryCustomActionBar;
    this.booklibrarySearchInitialBackground = booklibrarySearchInitialBackground;
    this.booklibraryuiSearchNoResults = booklibraryuiSearchNoResults;
    this.fragmentSearchBookType = fragmentSearchBookType;
    this.fragmentSearchSearchView = fragmentSearchSearchView;
  }

  @NonNull
  public static BooklibraryuiFragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Forwards with a null component to the four-argument overload, where attaching to root is
    // handled by inflateInternal rather than by an explicit addView.
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  public static BooklibraryuiFragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and a null component, so the result is detached.
    return inflate(inflater, null);
  }

  @NonNull
  public static BooklibraryuiFragmentSearchBinding bind(@NonNull View view) {
    // Forwards with a null component.
    return bind(view, null);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiFragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates the search layout and returns the binding that the library maps to it, typed
    // through the explicit type argument.
    return ViewDataBinding.<BooklibraryuiFragmentSearchBinding>inflateInternal(inflater, R.layout.booklibraryui_fragment_search, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiFragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<BooklibraryuiFragmentSearchBinding>inflateInternal(inflater, R.layout.booklibraryui_fragment_search, null, false, component);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiFragmentSearchBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Looks up the binding for the search layout on an already inflated view and narrows the
    // base-class result to this type.
    return (BooklibraryuiFragmentSearchBinding)bind(component, view, R.layout.booklibraryui_fragment_search);
  }
}
