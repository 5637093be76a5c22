/*
 * String key names for stored privacy consent values: five prefixed with
 * MaggioPrivacyPolicyConsent, for US, IAB, key list, GPP string and GPP section id, and four names
 * fixed by the IAB standards.
 */
package fi.selbenix.maggio.library.model;

public final class PrivacyPolicyConsentKt {
    public static final String US_KEY = "MaggioPrivacyPolicyConsent-Us";
    public static final String IAB_KEY = "MaggioPrivacyPolicyConsent-Iab";
    public static final String KEYS_KEY = "MaggioPrivacyPolicyConsent-Keys";
    public static final String GPP_STRING_KEY = "MaggioPrivacyPolicyConsent-GppString";
    public static final String GPP_SID_KEY = "MaggioPrivacyPolicyConsent-GppSid";

    // Keys defined by the IAB standards
    public static final String US_STANDARD_KEY = "IABUSPrivacy_String";
    public static final String IAB_STANDARD_KEY = "IABTCF_TCString";
    public static final String GPP_STRING_STANDARD_KEY = "IABGPP_HDR_GppString";
    public static final String GPP_SID_STANDARD_KEY = "IABGPP_GppSID";
}
