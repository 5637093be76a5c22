/*
 * Records settings-tab user actions as analytics events. Each function builds an event with a
 * fixed name and writes it through LibraryAnalytics, returning whatever that write returns.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Analytics events of the settings tab.
 */
object SettingsPageAnalyticsHelper {
    fun onUserOpenedSettings() = LibraryAnalytics.write(Event.create("Settings opened"))

    fun onUserTouchedLoginButton() = LibraryAnalytics.write(Event.create("Settings sign in tapped"))

    fun onUserTouchedLogoutButton() = LibraryAnalytics.write(Event.create("Settings sign out tapped"))

    fun onPrivacyPolicyConsentButtonTapped() = LibraryAnalytics.write(Event.create("Settings privacy policy consent tapped"))
}
