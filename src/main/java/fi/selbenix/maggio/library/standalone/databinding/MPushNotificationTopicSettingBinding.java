/*
 * Wraps one topic row of the push notification settings, a description text and a switch, in typed
 * fields. inflate builds the row and bind resolves both children by id, description first,
 * throwing with the missing id's name when either is absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

/**
 * Created only by bind; each field refers to a view in the one row it was given.
 */
public final class MPushNotificationTopicSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pushNotificationTopicDescription;

  @NonNull
  public final SwitchCompat pushNotificationTopicSwitch;

  private MPushNotificationTopicSettingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView pushNotificationTopicDescription,
      @NonNull SwitchCompat pushNotificationTopicSwitch) {
    this.rootView = rootView;
    this.pushNotificationTopicDescription = pushNotificationTopicDescription;
    this.pushNotificationTopicSwitch = pushNotificationTopicSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // The row is inflated without a parent, so the caller must add getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the row's layout params; attaching requires a non-null parent and is
    // done afterwards.
    View root = inflater.inflate(R.layout.m_push_notification_topic_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPushNotificationTopicSettingBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out to the throw below, with id naming it.
    missingId: {
      id = R.id.push_notification_topic_description;
      TextView pushNotificationTopicDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationTopicDescription == null) {
        break missingId;
      }

      id = R.id.push_notification_topic_switch;
      // Must be an AppCompat SwitchCompat; a view of another type with this id, such as a platform
      // Switch, fails the cast.
      SwitchCompat pushNotificationTopicSwitch = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationTopicSwitch == null) {
        break missingId;
      }

      // The row root must be a LinearLayout for this cast to succeed.
      return new MPushNotificationTopicSettingBinding((LinearLayout) rootView,
          pushNotificationTopicDescription, pushNotificationTopicSwitch);
    }
    // If only the switch is missing, id holds the switch id here and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
