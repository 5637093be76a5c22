/*
 * Gives typed access to the fragment_latest_editions layout, whose root is a
 * SwipeRefreshLayoutScrollViewWrapper holding a scroll view, a loading indicator and three card
 * groups: main issues, secondary issues and secondary-date issues. Each group has a
 * LatestEditionsView, and the latter two also have a title. Both inflate overloads end in bind,
 * the only caller of the private constructor. bind casts the root once, then looks up ten required
 * children in a fixed order, throwing at the first one absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsView;
import fi.selbenix.maggio.library.ui.view.SwipeRefreshLayoutScrollViewWrapper;

public final class FragmentLatestEditionsBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayoutScrollViewWrapper rootView;

  /**
   * The same object as rootView: bind casts the root and passes it for both parameters.
   */
  @NonNull
  public final SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer;

  @NonNull
  public final NestedScrollView mLatestIssuesScrollView;

  @NonNull
  public final ProgressBar mLoading;

  /**
   * Each card frame and the LatestEditionsView inside it are bound as separate fields.
   */
  @NonNull
  public final FrameLayout mainIssuesCardView;

  @NonNull
  public final LatestEditionsView mainIssuesView;

  /**
   * The secondary-date and secondary groups each carry a title TextView that the main group lacks.
   */
  @NonNull
  public final FrameLayout secondaryDateIssuesCardView;

  @NonNull
  public final TextView secondaryDateIssuesTitle;

  @NonNull
  public final LatestEditionsView secondaryDateIssuesView;

  @NonNull
  public final FrameLayout secondaryIssuesCardView;

  @NonNull
  public final TextView secondaryIssuesTitle;

  @NonNull
  public final LatestEditionsView secondaryIssuesView;

  /**
   * Private, so instances come only from bind, after every required child has been confirmed
   * non-null.
   */
  private FragmentLatestEditionsBinding(
      @NonNull SwipeRefreshLayoutScrollViewWrapper rootView,
      @NonNull SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer,
      @NonNull NestedScrollView mLatestIssuesScrollView, @NonNull ProgressBar mLoading,
      @NonNull FrameLayout mainIssuesCardView, @NonNull LatestEditionsView mainIssuesView,
      @NonNull FrameLayout secondaryDateIssuesCardView,
      @NonNull TextView secondaryDateIssuesTitle,
      @NonNull LatestEditionsView secondaryDateIssuesView,
      @NonNull FrameLayout secondaryIssuesCardView, @NonNull TextView secondaryIssuesTitle,
      @NonNull LatestEditionsView secondaryIssuesView) {
    this.rootView = rootView;
    this.mIssuesRefreshContainer = mIssuesRefreshContainer;
    this.mLatestIssuesScrollView = mLatestIssuesScrollView;
    this.mLoading = mLoading;
    this.mainIssuesCardView = mainIssuesCardView;
    this.mainIssuesView = mainIssuesView;
    this.secondaryDateIssuesCardView = secondaryDateIssuesCardView;
    this.secondaryDateIssuesTitle = secondaryDateIssuesTitle;
    this.secondaryDateIssuesView = secondaryDateIssuesView;
    this.secondaryIssuesCardView = secondaryIssuesCardView;
    this.secondaryIssuesTitle = secondaryIssuesTitle;
    this.secondaryIssuesView = secondaryIssuesView;
  }

  @Override
  @NonNull
  public SwipeRefreshLayoutScrollViewWrapper getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLatestEditionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLatestEditionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches afterwards only when asked; attaching needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_latest_editions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The cast below runs before any lookup, so a root of another type throws ClassCastException
   * before the missing-id check is reached.
   */
  @NonNull
  public static FragmentLatestEditionsBinding bind(@NonNull View rootView) {
    // The root view doubles as the refresh container.
    SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer =
        (SwipeRefreshLayoutScrollViewWrapper) rootView;

    int id;
    // id is reassigned ahead of each of the ten searches; the first null result breaks out with id
    // still naming that view, and later searches never run.
    missingId: {
      id = R.id.m_latest_issues_scroll_view;
      NestedScrollView mLatestIssuesScrollView = ViewBindings.findChildViewById(rootView, id);
      if (mLatestIssuesScrollView == null) {
        break missingId;
      }

      // For example, if m_loading is missing, the scroll view is found, id becomes R.id.m_loading,
      // the null check breaks out and the message names m_loading; the scroll view found so far is
      // discarded.
      id = R.id.m_loading;
      ProgressBar mLoading = ViewBindings.findChildViewById(rootView, id);
      if (mLoading == null) {
        break missingId;
      }

      id = R.id.main_issues_card_view;
      FrameLayout mainIssuesCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainIssuesCardView == null) {
        break missingId;
      }

      id = R.id.main_issues_view;
      LatestEditionsView mainIssuesView = ViewBindings.findChildViewById(rootView, id);
      if (mainIssuesView == null) {
        break missingId;
      }

      id = R.id.secondary_date_issues_card_view;
      FrameLayout secondaryDateIssuesCardView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryDateIssuesCardView == null) {
        break missingId;
      }

      id = R.id.secondary_date_issues_title;
      TextView secondaryDateIssuesTitle = ViewBindings.findChildViewById(rootView, id);
      if (secondaryDateIssuesTitle == null) {
        break missingId;
      }

      id = R.id.secondary_date_issues_view;
      LatestEditionsView secondaryDateIssuesView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryDateIssuesView == null) {
        break missingId;
      }

      id = R.id.secondary_issues_card_view;
      FrameLayout secondaryIssuesCardView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryIssuesCardView == null) {
        break missingId;
      }

      id = R.id.secondary_issues_title;
      TextView secondaryIssuesTitle = ViewBindings.findChildViewById(rootView, id);
      if (secondaryIssuesTitle == null) {
        break missingId;
      }

      id = R.id.secondary_issues_view;
      LatestEditionsView secondaryIssuesView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryIssuesView == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as mIssuesRefreshContainer, matching the cast
      // made at the top of bind.
      return new FragmentLatestEditionsBinding((SwipeRefreshLayoutScrollViewWrapper) rootView,
          mIssuesRefreshContainer, mLatestIssuesScrollView, mLoading, mainIssuesCardView,
          mainIssuesView, secondaryDateIssuesCardView, secondaryDateIssuesTitle,
          secondaryDateIssuesView, secondaryIssuesCardView, secondaryIssuesTitle,
          secondaryIssuesView);
    }
    // Reached only through a break, so id always holds a value set inside the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
