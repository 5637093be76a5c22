/*
 * Keeps the LibraryAnalytics signed-in flag in step with login state changes: being logged in or
 * having entitlements changed sets it true, and logging out sets it false.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.LoginStateProvider.LoginState

class SignedInStateAnalyticsListener : LoginStateProvider.Listener {
    override fun onUserLoggedInStatusChanged(status: LoginState) {
        when (status) {
            // ENTITLEMENTS_CHANGED is handled the same as LOGGED_IN, so the flag is set true again
            // on each such change.
            LoginState.LOGGED_IN, LoginState.ENTITLEMENTS_CHANGED -> LibraryAnalytics.setSignedIn(true)
            LoginState.LOGGED_OUT -> LibraryAnalytics.setSignedIn(false)
        }
    }
}
