/*
 * Keeps an OAuth2 login's tokens on the device and hands them out, refreshing them first when they
 * are close to expiry. The access, ID and refresh tokens each live in their own encrypted
 * preferences store, while the access token's absolute expiry time sits in a plain private
 * preferences file. login and refresh both run an OAuth2LoginSession, write whichever tokens it
 * returns, update the expiry time and then publish what the stores hold on
 * credentialsDidChangeFlow. logOut deletes the tokens and publishes the stores' new contents.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.standalone.R

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow

import org.json.JSONObject

/**
 * The context is only used while constructing, to read the scheme and open the stores; scope runs
 * the coroutines started by login and logOut.
 */
public class OAuth2LoginManager(
    context: Context,
    private val config: OAuth2Config,
    private val urlFactory: UrlAsyncFactory,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val scope: CoroutineScope,
) {

    // Session

    private var session: OAuth2LoginSession? = null

    // Flow
    private val credentialsDidChangeMutableFlow = MutableSharedFlow<OAuth2Credentials>()
    /**
     * With no replay or buffer, emit suspends until every current collector has taken the value,
     * and a change emitted while nothing collects is not kept.
     */
    public val credentialsDidChangeFlow: MutableSharedFlow<OAuth2Credentials> = credentialsDidChangeMutableFlow

    // Data

    private val scheme: String = context.getString(R.string.m_login_url_scheme)
    /**
     * Holds only the expiry time under KEY_EXPIRATION_TIME; the tokens go to the encrypted stores
     * below.
     */
    private val sharedPreferences = context.getSharedPreferences("oauth2", Context.MODE_PRIVATE)
    private val prefsForAccessToken = OAuth2EncryptedAccess<OAuth2TokenType.Access>(
        createEncryptedPrefs(
            context,
            "oauth2.access"
        )
    )
    private val prefsForIdToken =
        OAuth2EncryptedAccess<OAuth2TokenType.Id>(createEncryptedPrefs(context, "oauth2.id"))
    private val prefsForRefreshToken = OAuth2EncryptedAccess<OAuth2TokenType.Refresh>(
        createEncryptedPrefs(
            context,
            "oauth2.refresh"
        )
    )

    /**
     * The stored expiry time is left in place; accessToken returns null before looking at it when
     * no access token is stored.
     */
    private fun deleteData() {
        prefsForAccessToken.delete()
        prefsForIdToken.delete()
        prefsForRefreshToken.delete()
    }

    /**
     * All three stores are read again at emission time, so collectors get the stored state rather
     * than what the last response carried.
     */
    private suspend fun emitChangedCredentials() {
        credentialsDidChangeMutableFlow.emit(
            OAuth2Credentials(
                accessToken = prefsForAccessToken.read(),
                idToken = prefsForIdToken.read(),
                refreshToken = prefsForRefreshToken.read()
            )
        )
    }

    /**
     * Returns the stored token with no expiry check or refresh, unlike accessToken.
     */
    public val currentAccessToken: String?
        get() = prefsForAccessToken.read()?.raw

    /**
     * Refreshes first when the stored expiry is less than EXPIRATION_THRESHOLD away, or already
     * past, and a refresh token exists: expiry 30000 ms from now gives 30000 < 60000, so refresh
     * runs. With no stored expiry the token is returned unchecked.
     */
    public suspend fun accessToken(): String? {
        val token = prefsForAccessToken.read() ?: return null
        val expiration = expirationDate
        if (expiration != null &&
            expiration.time - System.currentTimeMillis() < EXPIRATION_THRESHOLD &&
            hasRefreshToken
        ) {
            refresh()
            // refresh logs and swallows its own failures, so after a failed refresh this read
            // returns the old token.
            return prefsForAccessToken.read()?.raw
        }
        return token.raw
    }

    public fun getUserName(): String? {
        try {
            // A null usernameSource means no username is configured.
            val (tokenType, path) = config.usernameSource ?: return null
            val token = when (tokenType) {
                OAuth2Config.UsernameToken.ACCESS -> prefsForAccessToken.read()?.raw
                OAuth2Config.UsernameToken.ID -> prefsForIdToken.read()?.raw
            } ?: return null
            val payloadJson = Jwt.payload(token) ?: return null
            // Any result of the walk that is not a String, such as a nested object or array, gives
            // null.
            return walkObject(payloadJson, path) as? String
        } catch (e: Throwable) {
            // Any failure while decoding the token or walking its payload is logged and turned
            // into null.
            Log.error("Error getting username: $e")
            return null
        }
    }

    public fun hasAccessToken(): Boolean {
        return prefsForAccessToken.read() != null
    }

    public fun hasIdToken(): Boolean {
        return prefsForIdToken.read() != null
    }

    /**
     * Unlike accessToken, the expiry comes from the token's own exp claim in seconds, so exp 100
     * becomes Date(100000 ms).
     */
    public suspend fun idToken(): String? {
        val token = prefsForIdToken.read() ?: return null
        // A stored token whose payload can't be decoded, or that has no positive exp claim, yields
        // null.
        val decodedToken = Jwt.payload(token.raw) ?: return null

        // Expiry time from the token's exp claim
        val expiration = decodedToken.optLong("exp", 0L)
            .takeIf { it > 0 }
            ?.let { Date(it * 1000) } ?: return null

        if (expiration.time - Date().time < EXPIRATION_THRESHOLD && hasRefreshToken) {
            refresh()
            return prefsForIdToken.read()?.raw
        }

        return token.raw
    }

    /**
     * Tokens are removed at once and only the notification runs in scope, so hasAccessToken is
     * false as soon as this returns.
     */
    public fun logOut() {
        deleteData()
        scope.launchWithOuterScope {
            emitChangedCredentials()
        }
    }

    /**
     * Returns the launched Job so callers can wait for sign-in to end; a failure is logged and
     * wipes all stored tokens instead of propagating.
     */
    public fun login(context: Context): Job {
        return scope.launchWithOuterScope {
            try {
                val session = OAuth2LoginSession(config, scheme, urlFactory, privacyPolicyConsent)
                this@OAuth2LoginManager.session = session
                TemporaryObjectHolder.save("Oauth2Session", session)
                TemporaryObjectHolder.save("Oauth2LoginInProgress", true)
                val response = session.login(context)
                this@OAuth2LoginManager.session = null
                prefsForAccessToken.write(response.accessToken)
                // ID and refresh tokens are optional in the response; when one is absent, the one
                // stored before stays.
                response.idToken?.let { prefsForIdToken.write(it) }
                response.refreshToken?.let { prefsForRefreshToken.write(it) }
                // expiresIn is in seconds; makeExpirationDate turns it into an absolute time.
                setExpirationDate(makeExpirationDate(response.expiresIn))
                Log.info("Logged in successfully")
                emitChangedCredentials()
            } catch (e: Throwable) {
                Log.error("Error logging in: $e")
                deleteData()
            }
        }
    }

    /**
     * Throws IllegalStateException when no refresh token is stored; any later failure is logged
     * and not rethrown.
     */
    public suspend fun refresh() {
        val refreshToken =
            prefsForRefreshToken.read() ?: throw IllegalStateException("No refresh token")
        try {
            val session = OAuth2LoginSession(config, scheme, urlFactory, privacyPolicyConsent)
            val response = session.refresh(refreshToken)
            // changed is set only when a returned token differs from the stored raw value, so a
            // refresh returning the same tokens emits nothing.
            var changed = false
            response.accessToken?.let {
                if (prefsForAccessToken.read()?.raw != it.raw) {
                    prefsForAccessToken.write(it)
                    changed = true
                }
            }
            response.idToken?.let {
                if (prefsForIdToken.read()?.raw != it.raw) {
                    prefsForIdToken.write(it)
                    changed = true
                }
            }
            response.refreshToken?.let {
                if (prefsForRefreshToken.read()?.raw != it.raw) {
                    prefsForRefreshToken.write(it)
                    changed = true
                }
            }
            // The expiry is updated whenever the response carries expiresIn, even if no token
            // changed.
            response.expiresIn?.let { expiresIn ->
                setExpirationDate(makeExpirationDate(expiresIn.toInt()))
            }
            if (changed) {
                emitChangedCredentials()
            }
        } catch (e: Throwable) {
            Log.error("Error refreshing OAuth2 tokens: $e")
        }
    }

    // Expiration Date

    private val hasRefreshToken: Boolean
        get() = prefsForRefreshToken.read() != null

    /**
     * Stored as epoch milliseconds in string form; a missing key gives null, and a non-numeric
     * value makes toLong throw.
     */
    private val expirationDate: Date?
        get() {
            return sharedPreferences.getString(KEY_EXPIRATION_TIME, null)?.toLong()?.let {
                Date(it)
            }
        }

    private fun makeExpirationDate(expiresIn: Int): Date {
        // Multiplying by 1000L keeps the product in Long: 3600 s gives now plus 3600000 ms.
        return Date(System.currentTimeMillis() + expiresIn * 1000L)
    }

    /**
     * A null date stores null, which removes the key; apply writes to disk in the background.
     */
    private fun setExpirationDate(date: Date?) {
        sharedPreferences.edit().apply {
            putString(KEY_EXPIRATION_TIME, date?.time?.toString())
            apply()
        }
    }
}
