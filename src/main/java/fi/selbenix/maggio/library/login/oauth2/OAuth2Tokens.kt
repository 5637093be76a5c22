package fi.selbenix.maggio.library.login.oauth2

import android.content.SharedPreferences

/**
 * The kinds of OAuth2 tokens, used to keep the tokens apart by type.
 */
sealed class OAuth2TokenType {
    class Access : OAuth2TokenType()

    class Id : OAuth2TokenType()

    class Refresh : OAuth2TokenType()
}

/**
 * A token as issued by the identity provider.
 */
data class OAuth2Token<T : OAuth2TokenType>(val raw: String)

/**
 * The stored tokens after a change.
 */
data class OAuth2Credentials(
    val accessToken: OAuth2Token<OAuth2TokenType.Access>?,
    val idToken: OAuth2Token<OAuth2TokenType.Id>?,
    val refreshToken: OAuth2Token<OAuth2TokenType.Refresh>?,
)

/**
 * Reads and writes one token in its (encrypted) preferences.
 */
class OAuth2EncryptedAccess<T : OAuth2TokenType>(private val preferences: SharedPreferences) {
    fun read(): OAuth2Token<T>? = preferences.getString(KEY_TOKEN, null)?.let { OAuth2Token(it) }

    fun write(token: OAuth2Token<T>) {
        preferences.edit().putString(KEY_TOKEN, token.raw).apply()
    }

    fun delete() {
        preferences.edit().remove(KEY_TOKEN).apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
    }
}
