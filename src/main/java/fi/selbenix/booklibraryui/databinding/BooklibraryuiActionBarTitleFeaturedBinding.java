/*
 * Binds the featured title layout by plain view lookup, with no observed fields: a root
 * LinearLayout holding the included title layout and an ImageView. inflate always inflates
 * detached and then calls bind. bind finds each required child by id and fails with a
 * NullPointerException naming the first one missing.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.booklibraryui.R;

public final class BooklibraryuiActionBarTitleFeaturedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BooklibraryuiActionBarTitleBinding booklibraryuiActionBarTitle;

  @NonNull
  public final ImageView imageView;

  private BooklibraryuiActionBarTitleFeaturedBinding(@NonNull LinearLayout rootView,
      @NonNull BooklibraryuiActionBarTitleBinding booklibraryuiActionBarTitle,
      @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.booklibraryuiActionBarTitle = booklibraryuiActionBarTitle;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BooklibraryuiActionBarTitleFeaturedBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BooklibraryuiActionBarTitleFeaturedBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that bind gets the layout's own root. attachToParent then adds
    // it by hand, which needs a non-null parent.
    View root = inflater.inflate(R.layout.booklibraryui_action_bar_title_featured, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BooklibraryuiActionBarTitleFeaturedBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.booklibraryui_action_bar_title;
      View booklibraryuiActionBarTitle = ViewBindings.findChildViewById(rootView, id);
      if (booklibraryuiActionBarTitle == null) {
        break missingId;
      }
      // The included title view gets its own data binding through the title binding's bind, before
      // the ImageView is looked up.
      BooklibraryuiActionBarTitleBinding booklibraryuiActionBarTitleBinding = BooklibraryuiActionBarTitleBinding.bind(booklibraryuiActionBarTitle);

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a root of another type throws ClassCastException.
      return new BooklibraryuiActionBarTitleFeaturedBinding((LinearLayout) rootView,
          booklibraryuiActionBarTitleBinding, imageView);
    }
    // id still holds the id that failed, and its resource name goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
