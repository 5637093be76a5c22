package fi.selbenix.maggio.library.event

import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

/**
 * How a section front was reached, as the analytics report it.
 */
enum class Gesture(val value: String) {
    NONE("none"),
    TAP("tap"),
    LEFT_SWIPE("left_swipe"),
    RIGHT_SWIPE("right_swipe"),
}

/**
 * The analytics settings from which the loggers of an activity are made.
 */
class ActivityLoggersCreator(
    val configuration: HttpAnalyticsConfiguration?,
    val privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
)
