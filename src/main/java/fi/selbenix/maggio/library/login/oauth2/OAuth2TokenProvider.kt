/*
 * Serves one kind of OAuth2 token, fixed at construction by tokenName, to callers of the
 * TokenProvider interface. hasToken answers synchronously from OAuth2LoginManager. token launches
 * a coroutine in the given scope, reads the access or ID token from the login manager and passes
 * it, possibly null, to the completion callback.
 */
package fi.selbenix.maggio.library.login.oauth2

import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.io.model.OAuth2Config
import kotlinx.coroutines.CoroutineScope

/**
 * Hands the configured OAuth2 token (refreshed when near its expiry) to an SDK.
 */
class OAuth2TokenProvider(
    private val tokenName: OAuth2Config.UsernameToken,
    private val oAuth2LoginManager: OAuth2LoginManager,
    private val scope: CoroutineScope,
) : TokenProvider {
    override val hasToken: Boolean
        get() = when (tokenName) {
            OAuth2Config.UsernameToken.ACCESS -> oAuth2LoginManager.hasAccessToken()
            OAuth2Config.UsernameToken.ID -> oAuth2LoginManager.hasIdToken()
        }

    /**
     * reason and trigger are ignored, so every request reads the token the same way. completion is
     * called from inside the launched coroutine, so callers must not rely on it having run when
     * token returns.
     */
    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit,
    ) {
        scope.launchWithOuterScope {
            val token = when (tokenName) {
                OAuth2Config.UsernameToken.ACCESS -> oAuth2LoginManager.accessToken()
                OAuth2Config.UsernameToken.ID -> oAuth2LoginManager.idToken()
            }
            completion(token)
        }
    }
}
