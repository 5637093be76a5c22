/*
 * Gives typed access to the views of the bookmark_cell layout: the image, name, progress text,
 * info area and selection overlay. Both inflate overloads funnel into bind, the only caller of the
 * private constructor, and bind also accepts a view inflated elsewhere. Each required child is
 * looked up once, so a layout missing any of them fails at bind time rather than on first use.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class BookmarkCellBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the same LinearLayout as rootView, because bind passes the root for both; it is not a
   * separate child.
   */
  @NonNull
  public final LinearLayout mCardViewWrapper;

  @NonNull
  public final ImageView mImage;

  @NonNull
  public final RelativeLayout mInfoArea;

  @NonNull
  public final TextView mName;

  @NonNull
  public final TextView mProgressText;

  @NonNull
  public final LinearLayout mSelectedIssueOverlay;

  private BookmarkCellBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout mCardViewWrapper,
      @NonNull ImageView mImage, @NonNull RelativeLayout mInfoArea, @NonNull TextView mName,
      @NonNull TextView mProgressText, @NonNull LinearLayout mSelectedIssueOverlay) {
    this.rootView = rootView;
    this.mCardViewWrapper = mCardViewWrapper;
    this.mImage = mImage;
    this.mInfoArea = mInfoArea;
    this.mName = mName;
    this.mProgressText = mProgressText;
    this.mSelectedIssueOverlay = mSelectedIssueOverlay;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout_ attributes on the layout's root are not turned into layout
   * params.
   */
  @NonNull
  public static BookmarkCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookmarkCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself, and attaching by hand afterwards keeps the
    // parent's layout params either way. With attachToParent true, parent must be non-null,
    // otherwise addView throws NullPointerException.
    View root = inflater.inflate(R.layout.bookmark_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookmarkCellBinding bind(@NonNull View rootView) {
    // The root view doubles as the card view wrapper.
    LinearLayout cardViewWrapper = (LinearLayout) rootView;

    int id;
    // id is set before every lookup, so when a lookup returns null and breaks out, id still holds
    // that missing view's id and the later lookups are skipped.
    missingId: {
      id = R.id.m_image;
      ImageView mImage = ViewBindings.findChildViewById(rootView, id);
      if (mImage == null) {
        break missingId;
      }

      id = R.id.m_info_area;
      RelativeLayout mInfoArea = ViewBindings.findChildViewById(rootView, id);
      if (mInfoArea == null) {
        break missingId;
      }

      id = R.id.m_name;
      TextView mName = ViewBindings.findChildViewById(rootView, id);
      if (mName == null) {
        break missingId;
      }

      id = R.id.m_progress_text;
      TextView mProgressText = ViewBindings.findChildViewById(rootView, id);
      if (mProgressText == null) {
        break missingId;
      }

      id = R.id.m_selected_issue_overlay;
      LinearLayout mSelectedIssueOverlay = ViewBindings.findChildViewById(rootView, id);
      if (mSelectedIssueOverlay == null) {
        break missingId;
      }

      return new BookmarkCellBinding((LinearLayout) rootView, cardViewWrapper, mImage, mInfoArea,
          mName, mProgressText, mSelectedIssueOverlay);
    }
    // getResourceName turns the numeric id into its full resource name for the message; for
    // example, a missing m_name yields a name ending in id/m_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
