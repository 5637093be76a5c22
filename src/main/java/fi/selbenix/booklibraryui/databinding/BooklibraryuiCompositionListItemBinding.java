/*
 * Declares the typed view handle for the composition list item layout. Nineteen public final
 * fields, set once by the constructor, expose its views, among them a nested RecyclerView, a
 * CardView and two ConstraintLayouts. The static inflate and bind factories all lead to
 * ViewDataBinding with R.layout.booklibraryui_composition_list_item and cast the result to this
 * type. Applying values to the views is left to the subclass.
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
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.booklibraryui.R;

public abstract class BooklibraryuiCompositionListItemBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout booklibraryuiCompositionFeatureGradient;

  @NonNull
  public final TextView booklibraryuiCompositionListItemBookAuthor;

  @NonNull
  public final TextView booklibraryuiCompositionListItemBookTitle;

  @NonNull
  public final ImageView compositionBlurredCover;

  @NonNull
  public final FrameLayout compositionCoverGradient;

  /**
   * Typed as a plain View, so only View methods are available without a cast.
   */
  @NonNull
  public final View compositionListItemBook;

  /**
   * A nested RecyclerView inside the item; this class sets neither its adapter nor its layout
   * manager.
   */
  @NonNull
  public final RecyclerView compositionListItemBookList;

  @NonNull
  public final TextView compositionListItemBookListTitle;

  @NonNull
  public final LinearLayout compositionListItemBookListTitleContainer;

  @NonNull
  public final ConstraintLayout compositionListItemContainer;

  @NonNull
  public final ImageView compositionListItemCover;

  @NonNull
  public final CardView compositionListItemCoverWrapper;

  @NonNull
  public final LinearLayout compositionListItemDescriptionContainer;

  @NonNull
  public final TextView compositionListItemDescriptionText;

  @NonNull
  public final TextView compositionListItemExtraInfo;

  @NonNull
  public final TextView compositionListItemTitle;

  @NonNull
  public final LinearLayout compositionListItemTitleSeparator;

  @NonNull
  public final TextView compositionListItemTitleSmall;

  @NonNull
  public final ConstraintLayout compositionListItemTopContainer;

  /**
   * Every field arrives as a positional argument, so the subclass must pass the views in exactly
   * this parameter order or fields get the wrong views.
   */
  public BooklibraryuiCompositionListItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, FrameLayout booklibraryuiCompositionFeatureGradient,
      TextView booklibraryuiCompositionListItemBookAuthor, TextView booklibraryuiCompositionListItemBookTitle,
      ImageView compositionBlurredCover, FrameLayout compositionCoverGradient, View compositionListItemBook,
      RecyclerView compositionListItemBookList, TextView compositionListItemBookListTitle,
      LinearLayout compositionListItemBookListTitleContainer, ConstraintLayout compositionListItemContainer,
      ImageView compositionListItemCover, CardView compositionListItemCoverWrapper,
      LinearLayout compositionListItemDescriptionContainer, TextView compositionListItemDescriptionText,
      TextView compositionListItemExtraInfo, TextView compositionListItemTitle,
      LinearLayout compositionListItemTitleSeparator, TextView compositionListItemTitleSmall,
      ConstraintLayout compositionListItemTopContainer) {
    // The local field count sizes ViewDataBinding's table of observed objects; the subclass passes
    // 2, one per provider.
    super(_bindingComponent, _root, _localFieldCount);
    this.booklibraryuiCompositionFeatureGradient = booklibraryuiCompositionFeatureGradient;
    this.booklibraryuiCompositionListItemBookAuthor = booklibraryuiCompositionListItemBookAuthor;
    this.booklibraryuiCompositionListItemBookTitle = booklibraryuiCompositionListItemBookTitle;
    this.compositionBlurredCover = compositionBlurredCover;
    this.compositionCoverGradient = compositionCoverGradient;
    this.compositionListItemBook = compositionListItemBook;
    this.compositionListItemBookList = compositionListItemBookList;
    this.compositionListItemBookListTitle = compositionListItemBookListTitle;
    this.compositionListItemBookListTitleContainer = compositionListItemBookListTitleContainer;
    this.compositionListItemContainer = compositionListItemContainer;
    this.compositionListItemCover = compositionListItemCover;
    this.compositionListItemCoverWrapper = compositionListItemCoverWrapper;
    this.compositionListItemDescriptionContainer = compositionListItemDescriptionContainer;
    this.compositionListItemDescriptionText = compositionListItemDescriptionText;
    this.compositionListItemExtraInfo = compositionListItemExtraInfo;
    this.compositionListItemTitle = compositionListItemTitle;
    this.compositionListItemTitleSeparator = compositionListItemTitleSeparator;
    this.compositionListItemTitleSmall = compositionListItemTitleSmall;
    this.compositionListItemTopContainer = compositionListItemTopContainer;
  }

  @NonNull
  public static BooklibraryuiCompositionListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, using the default binding component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static BooklibraryuiCompositionListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // As with LayoutInflater, root only lends layout params unless attachToRoot is true.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiCompositionListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Deprecated overload that does the work for the first inflate overload; the bindingComponent
    // argument is handed on as given.
    return (BooklibraryuiCompositionListItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.booklibraryui_composition_list_item, null, false, bindingComponent);
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiCompositionListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return (BooklibraryuiCompositionListItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.booklibraryui_composition_list_item, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static BooklibraryuiCompositionListItemBinding bind(@NonNull View view) {
    // Expects the root view of an already inflated composition list item layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BooklibraryuiCompositionListItemBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    // The layout id lets ViewDataBinding choose the binding class; the cast assumes that class
    // extends this one.
    return (BooklibraryuiCompositionListItemBinding) ViewDataBinding.bind(bindingComponent, view, R.layout.booklibraryui_composition_list_item);
  }
}
