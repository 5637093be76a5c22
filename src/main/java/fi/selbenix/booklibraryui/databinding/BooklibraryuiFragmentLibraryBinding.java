/*
 * Declares the typed handle to the library screen layout (booklibraryui_fragment_library): eleven
 * public final fields expose its views and nested layout bindings, and static factories either
 * inflate the layout or attach to an existing view tree. The one- and three-argument inflate
 * methods and the one-argument bind pass a null binding component to their deprecated overloads.
 * Those overloads hand the layout id to ViewDataBinding's inflateInternal or bind and cast the
 * result. The class is abstract: a subclass fills the fields through the constructor and applies
 * the bound values.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiFragmentLibraryBinding extends ViewDataBinding {
  @NonNull
  public final BooklibraryuiBookListViewBinding booklibraryBookListView;

  @NonNull
  public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;

  @NonNull
  public final ConstraintLayout booklibraryuiEditModeButtonContainer;

  @NonNull
  public final Button booklibraryuiEditModeDeleteButton;

  @NonNull
  public final Button booklibraryuiEditModeSelectAllButton;

  @NonNull
  public final FrameLayout booklibraryuiLibraryContent;

  @NonNull
  public final Button booklibraryuiLibraryEmptyButton;

  @NonNull
  public final LinearLayout booklibraryuiLibraryEmptyContainer;

  @NonNull
  public final TextView booklibraryuiLibraryEmptyDescription;

  @NonNull
  public final BooklibraryuiLoadingSpinnerOverlayBinding booklibraryuiLibraryLoading;

  @NonNull
  public final BooklibraryuiLoadingErrorOverlayBinding booklibraryuiLibraryLoadingError;

  /**
   * Fields are assigned in parameter order once ViewDataBinding is set up. _localFieldCount sizes
   * the table of observed sources; the library-screen subclass passes 7, one for each localFieldId
   * in its onFieldChange.
   */
  public BooklibraryuiFragmentLibraryBinding(Object _bindingComponent, View _root,
      int _localFieldCount, BooklibraryuiBookListViewBinding booklibraryBookListView,
      BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar,
      ConstraintLayout booklibraryuiEditModeButtonContainer, Button booklibraryuiEditModeDeleteButton,
      Button booklibraryuiEditModeSelectAllButton, FrameLayout booklibraryuiLibraryContent,
      Button booklibraryuiLibraryEmptyButton, LinearLayout booklibraryuiLibraryEmptyContainer,
      TextView booklibraryuiLibraryEmptyDescription,
      BooklibraryuiLoadingSpinnerOverlayBinding booklibraryuiLibraryLoading,
      BooklibraryuiLoadingErrorOverlayBinding booklibraryuiLibraryLoadingError) {
    super(_bindingComponent, _root, _localFieldCount);
    this.booklibraryBookListView = booklibraryBookListView;
    this.booklibraryCustomActionBar = booklibraryCustomActionBar;
    this.booklibraryuiEditModeButtonContainer = booklibraryuiEditModeButtonContainer;
    this.booklibraryuiEditModeDeleteButton = booklibraryuiEditModeDeleteButton;
    this.booklibraryuiEditModeSelectAllButton = booklibraryuiEditModeSelectAllButton;
    this.booklibraryuiLibraryContent = booklibraryuiLibraryContent;
    this.booklibraryuiLibraryEmptyButton = booklibraryuiLibraryEmptyButton;
    this.booklibraryuiLibraryEmptyContainer = booklibraryuiLibraryEmptyContainer;
    this.booklibraryuiLibraryEmptyDescription = booklibraryuiLibraryEmptyDescription;
    this.booklibraryuiLibraryLoading = booklibraryuiLibraryLoading;
    this.booklibraryuiLibraryLoadingError = booklibraryuiLibraryLoadingError;
  }

  @NonNull
  public static BooklibraryuiFragmentLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout parameters are not resolved against any container.
    return inflate(inflater, null);
  }

  @Deprecated
  @NonNull
  public static BooklibraryuiFragmentLibraryBinding inflate(@NonNull LayoutInflater inflater,
      Object bindingComponent) {
    // inflateInternal inflates the layout and builds its binding, and the cast holds only if the
    // binding built for this layout id is this class or a subclass. A null root with attachToRoot
    // false leaves the view detached.
    return (BooklibraryuiFragmentLibraryBinding)inflateInternal(inflater, R.layout.booklibraryui_fragment_library, null, false, bindingComponent);
  }

  @NonNull
  public static BooklibraryuiFragmentLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Same inflation as the deprecated overload with a null binding component. When attachToRoot
    // is true, the inflated view is added to root.
    return inflate(inflater, root, attachToRoot, null);
  }

  @Deprecated
  @NonNull
  public static BooklibraryuiFragmentLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, Object bindingComponent) {
    return (BooklibraryuiFragmentLibraryBinding)inflateInternal(inflater, R.layout.booklibraryui_fragment_library, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static BooklibraryuiFragmentLibraryBinding bind(@NonNull View view) {
    // Binds to a view already inflated from this layout instead of inflating a new one.
    return bind(view, null);
  }

  @Deprecated
  public static BooklibraryuiFragmentLibraryBinding bind(@NonNull View view,
      Object bindingComponent) {
    // The layout id tells ViewDataBinding which binding to build for view. The cast assumes that
    // view was inflated from booklibraryui_fragment_library.
    return (BooklibraryuiFragmentLibraryBinding)bind(bindingComponent, view, R.layout.booklibraryui_fragment_library);
  }
}
