package fi.selbenix.firebaseanalytics

/**
 * A data structure describing what to log in Firebase Analytics for the given [triggers].
 *
 * The parsing is done in [parseEventSpecs].
 */
internal data class EventSpec(val triggers: List<String>, val event: String, val parameters: Map<String, String>,
    val requiredPrivacyPolicyConsentKey: String?)
