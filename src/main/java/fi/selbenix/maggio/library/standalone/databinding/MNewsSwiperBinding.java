/*
 * Holds typed references to the views of the news swiper layout, so callers reach them without
 * repeated lookups. A caller either inflates the layout through inflate, which hands the new root
 * to bind, or passes an already inflated root to bind directly. bind searches for each required
 * child by id in a fixed order and builds the binding only when every one is found. The first
 * child not found ends the search and raises an exception that names its id. All fields are final
 * and set once in the private constructor, so a binding always refers to the one tree it was built
 * from.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator;

import androidx.viewbinding.ViewBindings;

/**
 * Instances come only from bind, because the constructor is private; the root is stored as a
 * FrameLayout because that is the type bind casts it to.
 */
public final class MNewsSwiperBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final RelativeLayout articleContentContainer;

  @NonNull
  public final FrameLayout loadContentFromLinkIndicator;

  @NonNull
  public final FrameLayout mArticlesSwiperviewContainer;

  @NonNull
  public final ToolbarScrollIndicator mArticlesToolbarScrollindicator;

  @NonNull
  public final FrameLayout mOverlayContainer;

  @NonNull
  public final FrameLayout mTopBarContainer;

  private MNewsSwiperBinding(@NonNull FrameLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull RelativeLayout articleContentContainer,
      @NonNull FrameLayout loadContentFromLinkIndicator,
      @NonNull FrameLayout mArticlesSwiperviewContainer,
      @NonNull ToolbarScrollIndicator mArticlesToolbarScrollindicator,
      @NonNull FrameLayout mOverlayContainer, @NonNull FrameLayout mTopBarContainer) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.articleContentContainer = articleContentContainer;
    this.loadContentFromLinkIndicator = loadContentFromLinkIndicator;
    this.mArticlesSwiperviewContainer = mArticlesSwiperviewContainer;
    this.mArticlesToolbarScrollindicator = mArticlesToolbarScrollindicator;
    this.mOverlayContainer = mOverlayContainer;
    this.mTopBarContainer = mTopBarContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MNewsSwiperBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is inflated detached, so root layout attributes that need a
    // container to be resolved are not turned into layout params; the caller must add getRoot() to
    // a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MNewsSwiperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params are built for it, while false keeps
    // inflate returning the root rather than the parent; attaching is left to the next step.
    View root = inflater.inflate(R.layout.m_news_swiper, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MNewsSwiperBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the return and reaching the
    // throw below; id still holds the id being searched for, so the message names the first
    // missing view in this order.
    missingId: {
      id = R.id.appbar;
      // A view that has this id but another type makes the cast throw ClassCastException instead
      // of the missing-view exception.
      AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.article_content_container;
      RelativeLayout articleContentContainer = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (articleContentContainer == null) {
        break missingId;
      }

      id = R.id.loadContentFromLinkIndicator;
      FrameLayout loadContentFromLinkIndicator = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (loadContentFromLinkIndicator == null) {
        break missingId;
      }

      id = R.id.m_articles_swiperview_container;
      FrameLayout mArticlesSwiperviewContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mArticlesSwiperviewContainer == null) {
        break missingId;
      }

      id = R.id.m_articles_toolbar_scrollindicator;
      ToolbarScrollIndicator mArticlesToolbarScrollindicator = (ToolbarScrollIndicator) ViewBindings.findChildViewById(rootView, id);
      if (mArticlesToolbarScrollindicator == null) {
        break missingId;
      }

      id = R.id.m_overlay_container;
      FrameLayout mOverlayContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mOverlayContainer == null) {
        break missingId;
      }

      id = R.id.m_top_bar_container;
      FrameLayout mTopBarContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mTopBarContainer == null) {
        break missingId;
      }

      // The root must itself be a FrameLayout or this cast fails, even after every child was
      // found.
      return new MNewsSwiperBinding((FrameLayout) rootView, appbar, articleContentContainer,
          loadContentFromLinkIndicator, mArticlesSwiperviewContainer,
          mArticlesToolbarScrollindicator, mOverlayContainer, mTopBarContainer);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/entry form, so a missing app bar gives a message ending in id/appbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
