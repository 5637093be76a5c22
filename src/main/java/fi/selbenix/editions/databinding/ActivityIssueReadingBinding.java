/*
 * Binds the activity_issue_reading layout to typed fields: a DrawerLayout root that holds a
 * FrameLayout and a ListView. Either inflate overload builds the view tree and passes it to bind.
 * bind finds each child by ID and returns a holder whose fields never change. Callers that already
 * have the view tree call bind directly, and getRoot returns the same DrawerLayout that the
 * drawer-layout field exposes.
 */
package fi.selbenix.editions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import fi.selbenix.editions.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityIssueReadingBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final FrameLayout maggioReaderIssueContentLayout;

  @NonNull
  public final DrawerLayout maggioReaderIssueReadingActivityDrawerLayout;

  @NonNull
  public final ListView maggioReaderIssueTocListView;

  private ActivityIssueReadingBinding(@NonNull DrawerLayout rootView,
      @NonNull FrameLayout maggioReaderIssueContentLayout,
      @NonNull DrawerLayout maggioReaderIssueReadingActivityDrawerLayout,
      @NonNull ListView maggioReaderIssueTocListView) {
    this.rootView = rootView;
    this.maggioReaderIssueContentLayout = maggioReaderIssueContentLayout;
    this.maggioReaderIssueReadingActivityDrawerLayout = maggioReaderIssueReadingActivityDrawerLayout;
    this.maggioReaderIssueTocListView = maggioReaderIssueTocListView;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIssueReadingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a parent and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIssueReadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false means the layout's own root, not the parent, is what
    // reaches bind. Attaching is then done by hand, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_issue_reading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIssueReadingBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.maggioReaderIssueContentLayout;
      FrameLayout maggioReaderIssueContentLayout =
          (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (maggioReaderIssueContentLayout == null) {
        break missingId;
      }

      // The drawer needs no lookup because the root itself is cast. A root that is not a
      // DrawerLayout throws ClassCastException here, but only after the content layout was found.
      DrawerLayout maggioReaderIssueReadingActivityDrawerLayout = (DrawerLayout) rootView;

      id = R.id.maggioReaderIssueTocListView;
      ListView maggioReaderIssueTocListView =
          (ListView) ViewBindings.findChildViewById(rootView, id);
      if (maggioReaderIssueTocListView == null) {
        break missingId;
      }

      return new ActivityIssueReadingBinding(maggioReaderIssueReadingActivityDrawerLayout,
          maggioReaderIssueContentLayout, maggioReaderIssueReadingActivityDrawerLayout,
          maggioReaderIssueTocListView);
    }
    // id still holds the last ID tried, which is the one that failed. getResourceName turns it
    // into a package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
