/*
 * Binds the m_buttons_tabbar_content layout, a LinearLayout top bar, to thirteen typed views.
 * These are two logos, seven app-bar ImageButtons, a title, a miniplayer container, a button
 * container and a content FrameLayout, plus the root itself as the tab-bar content. The inflate
 * overloads inflate the layout and call bind. bind looks up each child by id in one fixed sequence
 * and casts the root midway. The instance is built only when every view is present. Otherwise bind
 * throws naming the first missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

/**
 * Fields mirror the constructor's arguments one to one; the private constructor is reached only
 * from bind, so no field can be null.
 */
public final class MButtonsTabbarContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * mAppLogo and mCenteredAppLogo are separate views found under separate ids, so code showing one
   * logo has a distinct reference for each placement.
   */
  @NonNull
  public final ImageView mAppLogo;

  @NonNull
  public final ImageButton mAppbarBackButton;

  @NonNull
  public final ImageButton mAppbarBookmarkButton;

  @NonNull
  public final ImageButton mAppbarDownloadsButton;

  @NonNull
  public final ImageButton mAppbarNotificationsButton;

  @NonNull
  public final ImageButton mAppbarSearchButton;

  @NonNull
  public final ImageButton mAppbarSettingsButton;

  @NonNull
  public final ImageButton mAppbarShareButton;

  @NonNull
  public final TextView mAppbarTitle;

  @NonNull
  public final ImageView mCenteredAppLogo;

  /**
   * Holds the root view itself, the same object getRoot returns, not a child found by id.
   */
  @NonNull
  public final LinearLayout mTabbarContent;

  @NonNull
  public final LinearLayout mTopBarMiniplayerContainer;

  @NonNull
  public final LinearLayout topBarButtonContainer;

  /**
   * The only FrameLayout among the children; the other three containers are LinearLayouts, so code
   * adding views must use the matching layout parameters.
   */
  @NonNull
  public final FrameLayout topBarContentContainer;

  /**
   * Fourteen arguments in a fixed order; bind's return must pass them in exactly this order, since
   * several neighbours share a type and a swap would still compile.
   */
  private MButtonsTabbarContentBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView mAppLogo, @NonNull ImageButton mAppbarBackButton,
      @NonNull ImageButton mAppbarBookmarkButton, @NonNull ImageButton mAppbarDownloadsButton,
      @NonNull ImageButton mAppbarNotificationsButton, @NonNull ImageButton mAppbarSearchButton,
      @NonNull ImageButton mAppbarSettingsButton, @NonNull ImageButton mAppbarShareButton,
      @NonNull TextView mAppbarTitle, @NonNull ImageView mCenteredAppLogo,
      @NonNull LinearLayout mTabbarContent, @NonNull LinearLayout mTopBarMiniplayerContainer,
      @NonNull LinearLayout topBarButtonContainer,
      @NonNull FrameLayout topBarContentContainer) {
    this.rootView = rootView;
    this.mAppLogo = mAppLogo;
    this.mAppbarBackButton = mAppbarBackButton;
    this.mAppbarBookmarkButton = mAppbarBookmarkButton;
    this.mAppbarDownloadsButton = mAppbarDownloadsButton;
    this.mAppbarNotificationsButton = mAppbarNotificationsButton;
    this.mAppbarSearchButton = mAppbarSearchButton;
    this.mAppbarSettingsButton = mAppbarSettingsButton;
    this.mAppbarShareButton = mAppbarShareButton;
    this.mAppbarTitle = mAppbarTitle;
    this.mCenteredAppLogo = mCenteredAppLogo;
    this.mTabbarContent = mTabbarContent;
    this.mTopBarMiniplayerContainer = mTopBarMiniplayerContainer;
    this.topBarButtonContainer = topBarButtonContainer;
    this.topBarContentContainer = topBarContentContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MButtonsTabbarContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MButtonsTabbarContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater; attachment happens only through the addView
    // call, which requires a non-null parent when it is true.
    View root = inflater.inflate(R.layout.m_buttons_tabbar_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MButtonsTabbarContentBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Twelve lookups run in field order, each overwriting id first. For example, if m_appbar_title
    // is absent, the block exits with id equal to R.id.m_appbar_title. Views after it, such as the
    // centered logo and containers, are never searched for.
    missingId: {
      id = R.id.m_app_logo;
      ImageView mAppLogo = ViewBindings.findChildViewById(rootView, id);
      if (mAppLogo == null) {
        break missingId;
      }

      id = R.id.m_appbar_back_button;
      ImageButton mAppbarBackButton = ViewBindings.findChildViewById(rootView, id);
      if (mAppbarBackButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_bookmark_button;
      ImageButton mAppbarBookmarkButton = ViewBindings.findChildViewById(rootView, id);
      if (mAppbarBookmarkButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_downloads_button;
      ImageButton mAppbarDownloadsButton = ViewBindings.findChildViewById(rootView, id);
      if (mAppbarDownloadsButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_notifications_button;
      ImageButton mAppbarNotificationsButton = ViewBindings.findChildViewById(rootView, id);
      if (mAppbarNotificationsButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_search_button;
      ImageButton mAppbarSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (mAppbarSearchButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_settings_button;
      ImageButton mAppbarSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (mAppbarSettingsButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_share_button;
      ImageButton mAppbarShareButton = ViewBindings.findChildViewById(rootView, id);
      if (mAppbarShareButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_title;
      TextView mAppbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (mAppbarTitle == null) {
        break missingId;
      }

      id = R.id.m_centered_app_logo;
      ImageView mCenteredAppLogo = ViewBindings.findChildViewById(rootView, id);
      if (mCenteredAppLogo == null) {
        break missingId;
      }

      // The root cast sits between lookups, so a missing view among the first ten is reported
      // before a wrong root type. A root that is not a LinearLayout throws ClassCastException
      // here, before the last three lookups.
      LinearLayout mTabbarContent = (LinearLayout) rootView;

      id = R.id.m_top_bar_miniplayer_container;
      LinearLayout mTopBarMiniplayerContainer = ViewBindings.findChildViewById(rootView, id);
      if (mTopBarMiniplayerContainer == null) {
        break missingId;
      }

      id = R.id.top_bar_button_container;
      LinearLayout topBarButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (topBarButtonContainer == null) {
        break missingId;
      }

      // The content container is looked up last, so it is reported missing only when every other
      // view was found.
      id = R.id.top_bar_content_container;
      FrameLayout topBarContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (topBarContentContainer == null) {
        break missingId;
      }

      // The root appears twice, as rootView and as mTabbarContent, so the two fields refer to one
      // view.
      return new MButtonsTabbarContentBinding((LinearLayout) rootView, mAppLogo, mAppbarBackButton,
          mAppbarBookmarkButton, mAppbarDownloadsButton, mAppbarNotificationsButton,
          mAppbarSearchButton, mAppbarSettingsButton, mAppbarShareButton, mAppbarTitle,
          mCenteredAppLogo, mTabbarContent, mTopBarMiniplayerContainer, topBarButtonContainer,
          topBarContentContainer);
    }
    // The numeric id becomes a package:type/entry name for the message; an id with no resource
    // name makes getResourceName throw Resources.NotFoundException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
