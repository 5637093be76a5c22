/*
 * Holds typed references to the views of the book list item layout, and creates instances either
 * by inflating that layout or by binding a view that already exists. The overloads without a
 * component pass null to the component variants. Those hand the layout resource to
 * ViewDataBinding.inflateInternal or bind and cast the result to this type. All fields are final
 * and set once in the constructor, from the views that a subclass has located.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class BooklibraryuiBookListItemBinding extends ViewDataBinding {
  @NonNull
  public final TextView bookListItemAuthor;

  @NonNull
  public final ImageView bookListItemCover;

  @NonNull
  public final TextView bookListItemTitle;

  @NonNull
  public final ImageView bookListListenButton;

  @NonNull
  public final ImageView bookListListenDiskButton;

  @NonNull
  public final ImageView bookListReadButton;

  @NonNull
  public final ImageView bookListReadDiskButton;

  @NonNull
  public final LinearLayout bookListTitleContainer;

  @NonNull
  public final ConstraintLayout booklibraryuiBookListItemCoverContainer;

  @NonNull
  public final View booklibraryuiBookListItemCoverPositioningContainer;

  @NonNull
  public final View booklibraryuiBookListItemCoverSelectedOverlay;

  /**
   * The rating container, icon and label are separate fields, so each can be reached without
   * searching the view tree.
   */
  @NonNull
  public final LinearLayout booklibraryuiBookListItemRatingContainer;

  @NonNull
  public final ImageView booklibraryuiBookListItemRatingIcon;

  @NonNull
  public final TextView booklibraryuiBookListItemRatingLabel;

  /**
   * Holds a nested binding for the progress overlay rather than a plain view, so callers reach its
   * views through that binding.
   */
  @NonNull
  public final BooklibraryuiProgressOverlayBinding booklibraryuiProgressOverlay;

  /**
   * _localFieldCount is passed unchanged to ViewDataBinding and sets how many observed fields the
   * subclass may register; the views are stored as given, with no null check.
   */
  public BooklibraryuiBookListItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView bookListItemAuthor, ImageView bookListItemCover,
      TextView bookListItemTitle, ImageView bookListListenButton, ImageView bookListListenDiskButton,
      ImageView bookListReadButton, ImageView bookListReadDiskButton,
      LinearLayout bookListTitleContainer, ConstraintLayout booklibraryuiBookListItemCoverContainer,
      View booklibraryuiBookListItemCoverPositioningContainer,
      View booklibraryuiBookListItemCoverSelectedOverlay,
      LinearLayout booklibraryuiBookListItemRatingContainer,
      ImageView booklibraryuiBookListItemRatingIcon, TextView booklibraryuiBookListItemRatingLabel,
      BooklibraryuiProgressOverlayBinding booklibraryuiProgressOverlay) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bookListItemAuthor = bookListItemAuthor;
    this.bookListItemCover = bookListItemCover;
    this.bookListItemTitle = bookListItemTitle;
    this.bookListListenButton = bookListListenButton;
    this.bookListListenDiskButton = bookListListenDiskButton;
    this.bookListReadButton = bookListReadButton;
    this.bookListReadDiskButton = bookListReadDiskButton;
    this.bookListTitleContainer = bookListTitleContainer;
    this.booklibraryuiBookListItemCoverContainer = booklibraryuiBookListItemCoverContainer;
    this.booklibraryuiBookListItemCoverPositioningContainer = booklibraryuiBookListItemCoverPositioningContainer;
    this.booklibraryuiBookListItemCoverSelectedOverlay = booklibraryuiBookListItemCoverSelectedOverlay;
    this.booklibraryuiBookListItemRatingContainer = booklibraryuiBookListItemRatingContainer;
    this.booklibraryuiBookListItemRatingIcon = booklibraryuiBookListItemRatingIcon;
    this.booklibraryuiBookListItemRatingLabel = booklibraryuiBookListItemRatingLabel;
    this.booklibraryuiProgressOverlay = booklibraryuiProgressOverlay;
  }

  /**
   * Same as the component overload with a null component.
   */
  @NonNull
  public static BooklibraryuiBookListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiBookListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates booklibraryui_book_list_item into root when attachToRoot is true
    // and returns the binding created for it.
    return ViewDataBinding.<BooklibraryuiBookListItemBinding>inflateInternal(inflater, fi.selbenix.booklibraryui.R.layout.booklibraryui_book_list_item, root, attachToRoot, component);
  }

  @NonNull
  public static BooklibraryuiBookListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the component overload with no component, so the result has no parent and is not
    // attached.
    return inflate(inflater, null);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiBookListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<BooklibraryuiBookListItemBinding>inflateInternal(inflater, fi.selbenix.booklibraryui.R.layout.booklibraryui_book_list_item, null, false, component);
  }

  public static BooklibraryuiBookListItemBinding bind(@NonNull View view) {
    // Same as the component overload with a null component.
    return bind(view, null);
  }

  @Deprecated
  public static BooklibraryuiBookListItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast throws ClassCastException if the binding found for the view is of another type.
    return (BooklibraryuiBookListItemBinding)bind(component, view, fi.selbenix.booklibraryui.R.layout.booklibraryui_book_list_item);
  }
}
