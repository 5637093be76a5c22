/*
 * Callback that receives the new consent strings and accepted keys when privacy choices change.
 */
package fi.selbenix.common.privacypolicy;

import androidx.annotation.NonNull;

import java.util.List;

public interface PrivacyPolicyConsentListener {
    void onPrivacyPolicyChanged(@NonNull String iabString, @NonNull String usString, @NonNull List<String> acceptedKeys);
}
