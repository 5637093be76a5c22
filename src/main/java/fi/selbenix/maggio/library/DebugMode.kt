/*
 * Turns on alpha-build settings and disables certificate pinning from a signed JWT. A deep-link
 * intent stores the raw token in shared preferences; setDebugModeIfNeeded later reads it, verifies
 * it against the embedded EC public key, checks that its application id matches this package and
 * that its expiration lies in the future, then sets both flags. Any failure along the way leaves
 * both flags false.
 */
package fi.selbenix.maggio.library

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Base64

import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.Log

import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jws
import io.jsonwebtoken.Jwts

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Security
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Date

import org.spongycastle.jce.provider.BouncyCastleProvider

@SuppressLint("ApplySharedPref")
public object DebugMode {
    /**
     * Any parse or signature failure is logged and turned into null.
     */
    private fun decodeJwt(
        publicKey: String,
        token: String,
    ): Jws<Claims>? =
        try {
            val publicKey = ecPubKeyFromString(publicKey)
            Jwts.parser().verifyWith(publicKey).build().parseSignedClaims(token)
        } catch (ex: Exception) {
            Log.error(ex)
            null
        }

    @JvmStatic
    public fun didReceiveJwt(
        preferences: SharedPreferences,
        intent: Intent,
    ): Boolean {
        return saveDebugModeSettingsFromIntent(intent, preferences)
    }

    /**
     * Registers the provider that the "SC" lookup in ecPubKeyFromString needs; it runs on first
     * use of this object.
     */
    init {
        Security.addProvider(BouncyCastleProvider())
    }

    private fun ecPubKeyFromString(publicKeyAsString: String): ECPublicKey {
        val keyString = publicKeyAsString
        val key = KeyFactory.getInstance("ECDSA", "SC")
        // The key string is Base64 of an X.509-encoded public key; the cast throws if it is not an
        // EC key, and decodeJwt catches that.
        val keyBytes = Base64.decode(keyString, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(keyBytes)
        val publicKey: PublicKey = key.generatePublic(keySpec)
        return publicKey as ECPublicKey
    }

    private fun saveDebugModeSettingsFromIntent(
        intent: Intent,
        preferences: SharedPreferences,
    ): Boolean {
        // Only a URI with host "set" and a token query parameter is stored; the token is not
        // checked here, only when decoded.
        val uri = intent.data ?: return false
        when (uri.host) {
            "set" -> {
                val jwt =
                    uri.getQueryParameter("token") ?: return false
                val editor = preferences.edit()
                editor.putString(DEBUG_MODE_JWT_KEY, jwt)
                editor.commit()
                return true
            }
        }
        return false
    }

    internal fun decodeDebugModeSettings(
        context: Context,
        jwt: String?,
    ): DebugModeSettings? {
        if (jwt == null) {
            return null
        }
        // A null result from from() makes the application id comparison fail, so takeIf also
        // returns null.
        return DebugModeSettings.from(decodeJwt(ECDSA_KEY_AS_STRING, jwt) ?: return null).takeIf {
            it?.applicationId == context.packageName
        }
    }

    public fun setDebugModeIfNeeded(
        context: Context,
        preferences: SharedPreferences,
    ) {
        val jwt = preferences.getString(DEBUG_MODE_JWT_KEY, null)
        decodeDebugModeSettings(context, jwt).let { debugModeSettings ->
            val debugModeEnabled = (debugModeSettings?.debugModeEnabled ?: false)
            val expirationDateInMillis = debugModeSettings?.expirationDate?.time ?: 0L
            // True while the expiration is still in the future; a missing settings object gives 0
            // and so false.
            val debugModeHasExpired = expirationDateInMillis > java.util.Date().time
            // For example, debug_mode true with expiration one hour ahead sets both flags true; no
            // stored token sets both false.
            val shouldEnableDebugMode = debugModeEnabled && debugModeHasExpired
            AlphaBuildSettings.alphaBuild = shouldEnableDebugMode
            UrlDownloadQueueSettingsPrivateApi.certificatePinningDisabled = shouldEnableDebugMode
        }
    }

    private const val DEBUG_MODE_JWT_KEY = "DebugMode.jwt"

    private const val ECDSA_KEY_AS_STRING =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETcbJ+RhP4jfCTYbjifETJ0Lro" +
            "zMy\nMT7DjbiuNP/2CqAPQQCVtd7DW5louXdVFwOVf8pLqNFFxFvgG0DpXus" +
            "yfA=="

    public data class DebugModeSettings(
        val expirationDate: java.util.Date,
        val debugModeEnabled: Boolean,
        val applicationId: String,
    ) {
        companion object {
            /**
             * A missing expiration or a missing or wrongly typed claim throws and is caught,
             * returning null.
             */
            fun from(jwt: Jws<Claims>): DebugModeSettings? {
                try {
                    val expiration: Date = jwt.payload.expiration
                    return DebugModeSettings(
                        expirationDate = expiration,
                        debugModeEnabled = jwt.payload["debug_mode"] as Boolean,
                        applicationId = jwt.payload["application_id"] as String,
                    )
                } catch (ex: Exception) {
                    Log.error(ex)
                    return null
                }
            }
        }
    }
}
