/*
 * Binds the grid cell that shows an issue, including an included preparing-spinner layout that
 * gets its own binding. bind first casts the root to FrameLayout, then finds each child by id in a
 * fixed order; the spinner is found as a plain View and handed to
 * MPreparingSpinnerLayoutBinding.bind, so that binding nests inside this one. The card wrapper
 * field is the root itself, not a looked-up child. Any missing id stops the search and throws with
 * that id's name.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

/**
 * Only bind creates instances, and every field refers to a view in the one cell tree bind was
 * given.
 */
public final class MRecyclerGridItemIssueBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout mCardViewWrapper;

  @NonNull
  public final ImageView mImage;

  @NonNull
  public final RelativeLayout mInfoArea;

  @NonNull
  public final FrameLayout mIssueLoadingProgress;

  @NonNull
  public final TextView mName;

  /**
   * A binding rather than a view, built from the view with id m_preparing_spinner; the spinner's
   * views are reached through it.
   */
  @NonNull
  public final MPreparingSpinnerLayoutBinding mPreparingSpinner;

  @NonNull
  public final ContentLoadingProgressBar mProgress;

  @NonNull
  public final TextView mProgressText;

  @NonNull
  public final LinearLayout mSelectedIssueOverlay;

  private MRecyclerGridItemIssueBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout mCardViewWrapper, @NonNull ImageView mImage,
      @NonNull RelativeLayout mInfoArea, @NonNull FrameLayout mIssueLoadingProgress,
      @NonNull TextView mName, @NonNull MPreparingSpinnerLayoutBinding mPreparingSpinner,
      @NonNull ContentLoadingProgressBar mProgress, @NonNull TextView mProgressText,
      @NonNull LinearLayout mSelectedIssueOverlay) {
    this.rootView = rootView;
    this.mCardViewWrapper = mCardViewWrapper;
    this.mImage = mImage;
    this.mInfoArea = mInfoArea;
    this.mIssueLoadingProgress = mIssueLoadingProgress;
    this.mName = mName;
    this.mPreparingSpinner = mPreparingSpinner;
    this.mProgress = mProgress;
    this.mProgressText = mProgressText;
    this.mSelectedIssueOverlay = mSelectedIssueOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MRecyclerGridItemIssueBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the cell is inflated detached; an adapter would normally call the
    // three-argument form with its parent so layout params fit the container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MRecyclerGridItemIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the cell's layout params, and attaching, which requires a non-null
    // parent, happens next.
    View root = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MRecyclerGridItemIssueBinding bind(@NonNull View rootView) {
    // This cast runs before any lookup, so a root of another type fails with ClassCastException
    // before any missing-view check; the same view later fills mCardViewWrapper.
    FrameLayout rootFrameLayout = (FrameLayout) rootView;
    int id;
    // A failed lookup breaks out of this block to the throw, and id still holds the id that was
    // not found.
    missingId: {
      id = R.id.m_image;
      ImageView mImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mImage == null) {
        break missingId;
      }

      id = R.id.m_info_area;
      RelativeLayout mInfoArea = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (mInfoArea == null) {
        break missingId;
      }

      id = R.id.m_issue_loading_progress;
      FrameLayout mIssueLoadingProgress = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mIssueLoadingProgress == null) {
        break missingId;
      }

      id = R.id.m_name;
      TextView mName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mName == null) {
        break missingId;
      }

      id = R.id.m_preparing_spinner;
      // Found as a plain View because the id belongs to an included layout whose children are
      // bound separately.
      View mPreparingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (mPreparingSpinner == null) {
        break missingId;
      }
      // Runs only after the null check, so it is never handed null; the nested binding is created
      // before the remaining lookups, so it is built even when a later id then turns out to be
      // missing.
      MPreparingSpinnerLayoutBinding binding_mPreparingSpinner = MPreparingSpinnerLayoutBinding.bind(mPreparingSpinner);

      id = R.id.m_progress;
      ContentLoadingProgressBar mProgress = (ContentLoadingProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (mProgress == null) {
        break missingId;
      }

      id = R.id.m_progress_text;
      TextView mProgressText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mProgressText == null) {
        break missingId;
      }

      id = R.id.m_selected_issue_overlay;
      LinearLayout mSelectedIssueOverlay = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mSelectedIssueOverlay == null) {
        break missingId;
      }

      // rootView is passed twice, as the root and as mCardViewWrapper, so both fields hold the
      // same FrameLayout.
      return new MRecyclerGridItemIssueBinding((FrameLayout) rootView, rootFrameLayout, mImage,
          mInfoArea, mIssueLoadingProgress, mName, binding_mPreparingSpinner, mProgress,
          mProgressText, mSelectedIssueOverlay);
    }
    // For example, a cell without the progress text reaches here with id set to that view's id,
    // and the message gives its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
