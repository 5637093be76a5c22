/*
 * Holds private key names for consent data: the IAB TC and US strings, the GPP string and section
 * id, and the consent and keys entries.
 */
package fi.selbenix.maggio.library.ui;

public final class MraidConsentListenerKt {
    private static final String IAB_KEY = "iabTcString";
    private static final String US_KEY = "iabUsString";
    private static final String GPP_STRING_KEY = "iabGppString";
    private static final String GPP_SID_KEY = "iabGppSid";
    private static final String CONSENT_KEY = "consent";
    private static final String KEYS_KEY = "keys";
}
