/*
 * Runs one OAuth2 authorization-code sign-in with PKCE, or a token refresh, against the endpoints
 * of an OAuth2Config. login builds the authorization URL, opens it in the browser and suspends on
 * a continuation that handleRedirect resumes when the "oauth2" redirect reaches the app. It then
 * checks the state and posts the code with the verifier through tokenRequest. The state and
 * verifier are fixed per instance, so handleRedirect must reach the same instance that login waits
 * in.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.content.Context
import android.net.Uri
import android.util.Base64
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.io.model.OAuth2Config
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * One OAuth2 sign-in (authorization code with PKCE) or token refresh. [login] opens the identity
 * provider in the browser and waits until the redirect to "[scheme]://oauth2" comes back through
 * [handleRedirect]; then it exchanges the code for tokens.
 */
class OAuth2LoginSession(
    private val config: OAuth2Config,
    private val scheme: String,
    private val urlFactory: UrlAsyncFactory,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
) {
    class LoginResponse(
        val accessToken: OAuth2Token<OAuth2TokenType.Access>,
        val idToken: OAuth2Token<OAuth2TokenType.Id>?,
        val refreshToken: OAuth2Token<OAuth2TokenType.Refresh>?,
        val expiresIn: Int,
    )

    /**
     * Unlike LoginResponse, every field may be null, since a refresh reply may leave out any token
     * or the expiry.
     */
    class RefreshResponse(
        val accessToken: OAuth2Token<OAuth2TokenType.Access>?,
        val idToken: OAuth2Token<OAuth2TokenType.Id>?,
        val refreshToken: OAuth2Token<OAuth2TokenType.Refresh>?,
        val expiresIn: Number?,
    )

    private val redirectUri: String get() = "$scheme://oauth2"
    /**
     * Both are 43-character random strings fixed at construction. The state ties the redirect to
     * this session, and the verifier shows the token endpoint that this session made the
     * challenge.
     */
    private val state = randomString()
    private val codeVerifier = randomString()
    private var redirectContinuation: CancellableContinuation<Uri>? = null

    suspend fun login(context: Context): LoginResponse {
        // The S256 challenge is the base64url text, without padding, of the SHA-256 digest of the
        // verifier's bytes; only the verifier itself is sent later, in the code exchange.
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray()))
        val authorizationUrl = Uri.parse(config.authorizationEndpoint).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", config.clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("scope", config.scopes.joinToString(" "))
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
        // Suspends until handleRedirect resumes it with the redirect URI. The continuation is
        // stored before the browser opens so that the redirect can find it.
        val redirect = suspendCancellableCoroutine { continuation ->
            redirectContinuation = continuation
            CommonIntentLauncher.openUrl(authorizationUrl.toString(), context)
        }
        // A redirect whose state differs, or that has none, is rejected before any code is used.
        if (redirect.getQueryParameter("state") != state) {
            throw IllegalStateException("OAuth2 redirect with a wrong state")
        }
        // Without a code, the provider's "error" parameter, which may be null, goes into the
        // exception text.
        val code = redirect.getQueryParameter("code")
            ?: throw IllegalStateException("OAuth2 sign-in failed: ${redirect.getQueryParameter("error")}")
        val json = tokenRequest(
            mapOf(
                "grant_type" to "authorization_code",
                "code" to code,
                "redirect_uri" to redirectUri,
                "client_id" to config.clientId,
                "code_verifier" to codeVerifier,
            ),
        )
        // access_token is required, and getString throws JSONException when the reply lacks it.
        // Empty id or refresh token texts count as missing, and a missing expires_in gives 0.
        return LoginResponse(
            accessToken = OAuth2Token(json.getString("access_token")),
            idToken = json.optString("id_token").takeIf { it.isNotEmpty() }?.let { OAuth2Token(it) },
            refreshToken = json.optString("refresh_token").takeIf { it.isNotEmpty() }?.let { OAuth2Token(it) },
            expiresIn = json.optInt("expires_in", 0),
        )
    }

    suspend fun refresh(refreshToken: OAuth2Token<OAuth2TokenType.Refresh>): RefreshResponse {
        val json = tokenRequest(
            mapOf(
                "grant_type" to "refresh_token",
                "refresh_token" to refreshToken.raw,
                "client_id" to config.clientId,
            ),
        )
        return RefreshResponse(
            accessToken = json.optString("access_token").takeIf { it.isNotEmpty() }?.let { OAuth2Token(it) },
            idToken = json.optString("id_token").takeIf { it.isNotEmpty() }?.let { OAuth2Token(it) },
            refreshToken = json.optString("refresh_token").takeIf { it.isNotEmpty() }?.let { OAuth2Token(it) },
            expiresIn = if (json.has("expires_in")) json.getInt("expires_in") else null,
        )
    }

    /**
     * Hands the redirect of the identity provider to the waiting [login]. Returns false when the
     * URI is no redirect of this session.
     */
    fun handleRedirect(uri: Uri): Boolean {
        // Matches only "<scheme>://oauth2"; any other URI, or a redirect while no login is
        // waiting, returns false.
        if (uri.scheme != scheme || uri.host != "oauth2") return false
        val continuation = redirectContinuation ?: return false
        // Cleared before resuming, so a second redirect for the same session returns false instead
        // of resuming twice.
        redirectContinuation = null
        continuation.resume(uri)
        return true
    }

    private suspend fun tokenRequest(parameters: Map<String, String>): JSONObject {
        // Form-encodes each pair with URLEncoder, which writes a space as "+", so "a b&c" becomes
        // "a+b%26c".
        val body = parameters.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        val response = urlFactory.makeMemory(
            UrlDownloadRequest(
                url = URL(config.tokenEndpoint),
                method = URLDownload.RequestMethod.POST,
                headers = mapOf("Content-Type" to "application/x-www-form-urlencoded"),
                bytesToUpload = body.toByteArray(),
            ),
        )
        // The status code is only logged. The body is parsed as JSON whatever the status, and text
        // that is not a JSON object throws JSONException to the caller.
        Log.debug { "OAuth2 token response ${response.statusCode}" }
        return JSONObject(String(response.bytes, Charsets.UTF_8))
    }

    private companion object {
        /**
         * 32 random bytes give 43 base64url characters without padding.
         */
        fun randomString(): String = base64Url(ByteArray(32).also { SecureRandom().nextBytes(it) })

        fun base64Url(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
