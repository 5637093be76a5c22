/*
 * Binds the push-notification settings layout, whose LinearLayout root doubles as the dark
 * background. It exposes a close button, an inner root container, a master switch, a topics
 * description and a topics recycler list. The inflate methods pass the view to bind, which finds
 * the children by ID and reuses the root for the background field. It constructs the binding only
 * if every lookup succeeded; otherwise it throws naming the first missing ID.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentPushNotificationSettingsUiBinding implements ViewBinding {
  /**
   * Same object as mPushNotificationSettingsUiDarkBackground, since bind passes the root for both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button mPushNotificationSettingsCloseButton;

  /**
   * Not looked up by ID because it is the root itself; it is a different view from
   * mPushNotificationSettingsUiRoot, which is a child container.
   */
  @NonNull
  public final LinearLayout mPushNotificationSettingsUiDarkBackground;

  @NonNull
  public final LinearLayout mPushNotificationSettingsUiRoot;

  /**
   * The view under push_notifications_ui_master_switch must be a SwitchCompat or a subclass for
   * the cast in bind to succeed.
   */
  @NonNull
  public final SwitchCompat pushNotificationsUiMasterSwitch;

  @NonNull
  public final TextView pushNotificationsUiTopicsDescription;

  @NonNull
  public final RecyclerView pushNotificationsUiTopicsList;

  private MFragmentPushNotificationSettingsUiBinding(@NonNull LinearLayout rootView,
      @NonNull Button mPushNotificationSettingsCloseButton,
      @NonNull LinearLayout mPushNotificationSettingsUiDarkBackground,
      @NonNull LinearLayout mPushNotificationSettingsUiRoot,
      @NonNull SwitchCompat pushNotificationsUiMasterSwitch,
      @NonNull TextView pushNotificationsUiTopicsDescription,
      @NonNull RecyclerView pushNotificationsUiTopicsList) {
    this.rootView = rootView;
    this.mPushNotificationSettingsCloseButton = mPushNotificationSettingsCloseButton;
    this.mPushNotificationSettingsUiDarkBackground = mPushNotificationSettingsUiDarkBackground;
    this.mPushNotificationSettingsUiRoot = mPushNotificationSettingsUiRoot;
    this.pushNotificationsUiMasterSwitch = pushNotificationsUiMasterSwitch;
    this.pushNotificationsUiTopicsDescription = pushNotificationsUiTopicsDescription;
    this.pushNotificationsUiTopicsList = pushNotificationsUiTopicsList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentPushNotificationSettingsUiBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentPushNotificationSettingsUiBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment goes through addView rather than the inflater, so passing attachToParent true
    // with a null parent throws there.
    View root = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentPushNotificationSettingsUiBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.m_push_notification_settings_close_button;
      Button mPushNotificationSettingsCloseButton =
          (Button) ViewBindings.findChildViewById(rootView, id);
      if (mPushNotificationSettingsCloseButton == null) {
        break missingId;
      }

      // Cast after the close button check, so a missing close button is reported before a wrong
      // root type could surface as ClassCastException.
      LinearLayout mPushNotificationSettingsUiDarkBackground = (LinearLayout) rootView;

      // Despite its name, this is a child of the actual root and must be found below it like the
      // other children.
      id = R.id.m_push_notification_settings_ui_root;
      LinearLayout mPushNotificationSettingsUiRoot =
          (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mPushNotificationSettingsUiRoot == null) {
        break missingId;
      }

      id = R.id.push_notifications_ui_master_switch;
      SwitchCompat pushNotificationsUiMasterSwitch =
          (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationsUiMasterSwitch == null) {
        break missingId;
      }

      id = R.id.push_notifications_ui_topics_description;
      TextView pushNotificationsUiTopicsDescription =
          (TextView) ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationsUiTopicsDescription == null) {
        break missingId;
      }

      // The last check; reaching the return means all five looked-up children are non-null.
      id = R.id.push_notifications_ui_topics_list;
      RecyclerView pushNotificationsUiTopicsList =
          (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationsUiTopicsList == null) {
        break missingId;
      }

      return new MFragmentPushNotificationSettingsUiBinding((LinearLayout) rootView,
          mPushNotificationSettingsCloseButton, mPushNotificationSettingsUiDarkBackground,
          mPushNotificationSettingsUiRoot, pushNotificationsUiMasterSwitch,
          pushNotificationsUiTopicsDescription, pushNotificationsUiTopicsList);
    }
    // For example, with the master switch absent, id holds
    // R.id.push_notifications_ui_master_switch and the message ends with that ID's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
