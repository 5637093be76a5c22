package fi.selbenix.maggio.library.notifications;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import fi.selbenix.common.notifications.NotificationAlertDescription;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.UserProfile;

/**
 * The push notification settings of the current app config, and the handler that turns a push
 * message into a notification.
 */
public class PushNotificationConfigProvider {
    private final UserProfile mUserProfile;

    public PushNotificationConfigProvider(@NonNull UserProfile userProfile) {
        mUserProfile = userProfile;
    }

    /**
     * Null while there is no app config or it has no push notifications.
     */
    public PushNotificationsConfiguration getPushNotificationConfig() {
        return mUserProfile.getPushNotificationsConfiguration();
    }

    /**
     * The data keys of a push message that are handed on to the notification.
     */
    @NonNull
    public List<String> getPushNotificationDataKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<>(NotificationAlertDescription.Companion.getDataKeys());
        keys.addAll(NotificationIssueBookmarkDescription.Companion.getDataKeys());
        keys.add(IntentSectionAssetOpener.KEY_SECTION_ASSET);
        return new ArrayList<>(keys);
    }

    @NonNull
    public PushNotificationDataHandler createPushNotificationDataHandler(@NonNull Context context) {
        return new PushNotificationDataHandler(context);
    }
}
