package fi.selbenix.maggio.library.login.authentication

import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginSession

/**
 * Takes the result of a sign-in made in the browser when its redirect opens the app: an OAuth2
 * redirect goes to the waiting OAuth2 session; the redirect of the app config's sign-in or
 * registration page ("…?token=<JWT>") stores the token and refreshes the entitlements.
 * [onLoginHandled] is called with the outcome once the redirect is handled.
 */
class ExternalUrlLoginHandler(
    private val userProfile: UserProfile,
    private val onLoginHandled: (Boolean) -> Unit,
) {
    /**
     * Returns true while the sign-in of the intent is still being completed.
     */
    fun checkLoginIntent(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false

        val oauth2Session = TemporaryObjectHolder.consume<OAuth2LoginSession>("Oauth2Session")
        if (oauth2Session != null) {
            val handled = oauth2Session.handleRedirect(uri)
            if (handled) {
                // The app config may be updated again once the browser has handed back.
                TemporaryObjectHolder.consume<Boolean>("Oauth2LoginInProgress")
            } else {
                Log.warn("Not an OAuth2 redirect: $uri")
                // The session keeps waiting for its own redirect.
                TemporaryObjectHolder.save("Oauth2Session", oauth2Session)
            }
            onLoginHandled(handled)
            return false
        }

        val sessionType = TemporaryObjectHolder.consume<OauthSessionType>("OauthSessionType") ?: return false
        val token = uri.getQueryParameter("token")
        if (token == null) {
            Log.warn("No token in the $sessionType redirect")
            onLoginHandled(false)
            return false
        }
        userProfile.setDistfreeToken(token)
        val entitlementsProvider = Provider.async?.entitlementsProvider
        if (entitlementsProvider == null) {
            onLoginHandled(true)
            return false
        }
        entitlementsProvider.refreshEntitlementsIgnoringExpiryWithCallback()
            .observeOn(UiScheduler.scheduler)
            .subscribe({ onLoginHandled(true) }, { onLoginHandled(false) })
        return true
    }
}
