/*
 * Suspending shortcut that returns the result of accessToken() on this OAuth2LoginManager.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager

internal suspend fun OAuth2LoginManager.standaloneAppLoginStateProviderAccessToken() = this.accessToken()
