/*
 * Binds the editions product screen layout under a FrameLayout root: an empty-state text view, a
 * swipe-refresh container, a loading progress bar and a recycler view. bind looks them up in that
 * order by ID and constructs the instance only when all four exist. Otherwise it throws with the
 * first missing one's resource name.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentEditionsProductBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView mEmpty;

  @NonNull
  public final SwipeRefreshLayout mIssuesRefreshContainer;

  @NonNull
  public final ProgressBar mLoading;

  @NonNull
  public final RecyclerView mRecyclerView;

  private MFragmentEditionsProductBinding(@NonNull FrameLayout rootView, @NonNull TextView mEmpty,
      @NonNull SwipeRefreshLayout mIssuesRefreshContainer, @NonNull ProgressBar mLoading,
      @NonNull RecyclerView mRecyclerView) {
    this.rootView = rootView;
    this.mEmpty = mEmpty;
    this.mIssuesRefreshContainer = mIssuesRefreshContainer;
    this.mLoading = mLoading;
    this.mRecyclerView = mRecyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentEditionsProductBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the result is detached and carries no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentEditionsProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent still goes to the inflater so the root's layout params are built for it; addView
    // then attaches only when requested and throws if parent is null at that point.
    View root = inflater.inflate(R.layout.m_fragment_editions_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentEditionsProductBinding bind(@NonNull View rootView) {
    int id;
    // When every lookup succeeds, control runs straight through the labeled block and returns
    // before reaching the throw.
    missingId: {
      id = R.id.m_empty;
      TextView mEmpty = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mEmpty == null) {
        break missingId;
      }

      id = R.id.m_issues_refresh_container;
      SwipeRefreshLayout mIssuesRefreshContainer =
          (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (mIssuesRefreshContainer == null) {
        break missingId;
      }

      id = R.id.m_loading;
      ProgressBar mLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (mLoading == null) {
        break missingId;
      }

      id = R.id.m_recycler_view;
      // Each lookup is a plain cast of the found view, so a view of another class under this ID
      // throws ClassCastException instead of the missing-ID error.
      RecyclerView mRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (mRecyclerView == null) {
        break missingId;
      }

      return new MFragmentEditionsProductBinding((FrameLayout) rootView, mEmpty,
          mIssuesRefreshContainer, mLoading, mRecyclerView);
    }
    // Example: a layout lacking only m_loading passes the first two checks and breaks with id set
    // to R.id.m_loading, so the message names that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
