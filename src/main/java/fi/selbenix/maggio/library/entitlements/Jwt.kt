package fi.selbenix.maggio.library.entitlements

import android.util.Base64
import fi.selbenix.common.Log
import org.json.JSONObject

/**
 * Reads the payload of a JWT. The signature is not checked here: the servers that take the token
 * check it.
 */
class Jwt(val jwt: String) {
    private val payload: JSONObject? = payload(jwt)

    val payloadJson: String? get() = payload?.toString()

    val sub: String? get() = payload?.optString("sub")?.takeIf { it.isNotEmpty() }

    /**
     * The "entitlements" claim, or null when the token has none.
     */
    val entitlements: List<String>?
        get() {
            val array = payload?.optJSONArray("entitlements") ?: return null
            return (0 until array.length()).map { array.getString(it) }
        }

    companion object {
        @JvmStatic
        fun payload(token: String): JSONObject? {
            val parts = token.split(".")
            if (parts.size < 2) return null
            return try {
                JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8))
            } catch (e: Exception) {
                Log.warn("Could not decode JWT payload: $e")
                null
            }
        }
    }
}
