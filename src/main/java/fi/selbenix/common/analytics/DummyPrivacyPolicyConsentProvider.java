/*
 * Consent provider for the HTTP event logger that never has a consent to report, as
 * privacyPolicyConsent always returns null.
 */
package fi.selbenix.common.analytics;

import fi.selbenix.common.analytics.http.HttpEventLogger;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;

final class DummyPrivacyPolicyConsentProvider implements HttpEventLogger.PrivacyPolicyConsentProvider {
    public DummyPrivacyPolicyConsentProvider() {
    }

    @Override
    public PrivacyPolicyConsentInterface privacyPolicyConsent() {
        return null;
    }
}
