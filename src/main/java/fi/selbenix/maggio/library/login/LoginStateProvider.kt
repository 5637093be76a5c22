/*
 * Tracks whether the user is signed in by holding the latest token from a shared flow and telling
 * registered listeners how the state changed. The constructor starts collecting in the given
 * scope; each emission goes through onTokenChanged, and isUserLoggedIn and userName read the held
 * token.
 */
package fi.selbenix.maggio.library.login

import fi.selbenix.common.coroutines.launchWithOuterScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

/**
 * Whether the user is signed in, from the current token (OAuth2 access token or entitlements JWT):
 * each new token from [credentialsDidChangeFlow] updates the state and tells the listeners.
 */
class LoginStateProvider(
    accessToken: String?,
    credentialsDidChangeFlow: SharedFlow<Any?>,
    private val refreshAccessTokenProvider: suspend () -> Any?,
    private val userNameProvider: () -> String?,
    scope: CoroutineScope,
) {
    enum class LoginState {
        LOGGED_IN,
        LOGGED_OUT,
        ENTITLEMENTS_CHANGED,
    }

    interface Listener {
        fun onUserLoggedInStatusChanged(status: LoginState)
    }

    private var token: Any? = accessToken
    private val listeners = mutableListOf<Listener>()

    init {
        scope.launchWithOuterScope {
            credentialsDidChangeFlow.collect { newToken -> onTokenChanged(newToken) }
        }
    }

    fun isUserLoggedIn(): Boolean = token != null

    /**
     * Null while no token is held, whatever userNameProvider would return.
     */
    val userName: String? get() = if (isUserLoggedIn()) userNameProvider() else null

    fun addLoginStateListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeLoginStateListener(listener: Listener) {
        listeners.remove(listener)
    }

    private fun onTokenChanged(newToken: Any?) {
        val wasLoggedIn = isUserLoggedIn()
        val oldToken = token
        token = newToken
        // Traced by equality: null to A gives LOGGED_IN, A to B gives ENTITLEMENTS_CHANGED, A to
        // null gives LOGGED_OUT, and A to an equal A or null to null notifies no one. The new
        // token is stored in every case.
        val state = when {
            newToken == null -> if (wasLoggedIn) LoginState.LOGGED_OUT else return
            !wasLoggedIn -> LoginState.LOGGED_IN
            oldToken != newToken -> LoginState.ENTITLEMENTS_CHANGED
            else -> return
        }
        // Iterates over a copy, so a listener may add or remove listeners during the call without
        // a ConcurrentModificationException.
        for (listener in listeners.toList()) {
            listener.onUserLoggedInStatusChanged(state)
        }
    }
}
