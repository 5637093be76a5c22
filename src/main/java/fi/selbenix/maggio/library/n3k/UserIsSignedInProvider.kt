/*
 * Wraps a sign-in check as a lambda that is called afresh on every isSignedIn call.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.login.LoginStateProvider

public data class UserIsSignedInProvider(private val call: () -> Boolean) {
    fun isSignedIn(): Boolean = call()

    companion object {
        // A null provider produces a check that always reports signed out.
        fun make(loginSateProvider: LoginStateProvider?): UserIsSignedInProvider = UserIsSignedInProvider(
            call = { loginSateProvider?.isUserLoggedIn() ?: false }
        )
    }
}
