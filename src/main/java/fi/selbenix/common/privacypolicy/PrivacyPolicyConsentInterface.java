package fi.selbenix.common.privacypolicy;

import androidx.annotation.NonNull;

import java.util.List;

/** The user's privacy policy choices: accepted consent keys and the IAB/US/GPP consent strings. */
public interface PrivacyPolicyConsentInterface {
    boolean hasPrivacyConsentForKey(@NonNull String key);

    @NonNull
    List<String> getAcceptedKeys();

    void addListener(@NonNull PrivacyPolicyConsentListener listener);

    @NonNull
    String getIabString();

    @NonNull
    String getUsString();

    @NonNull
    String getGppString();

    @NonNull
    String getGppSid();

    /** The consent choices in the form analytics events carry. */
    @NonNull
    String getAnalyticsPrivacyPolicyConsentString();
}
