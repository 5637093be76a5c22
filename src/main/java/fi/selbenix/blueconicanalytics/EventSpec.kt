/*
 * Holds one configured mapping from trigger event names to a BlueConic event, its parameter
 * templates and an optional consent key.
 */
package fi.selbenix.blueconicanalytics

data class EventSpec (
    val triggers: List<String>,
    val event: String,
    val parameters: Map<String, String>,
    val requiredPrivacyPolicyConsentKey: String?
)
