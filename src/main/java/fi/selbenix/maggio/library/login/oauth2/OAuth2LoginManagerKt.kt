/*
 * Supports the OAuth2 login manager with the preferences key and refresh margin for token expiry,
 * a factory for encrypted preferences stores, and a walker that follows a path of keys and indexes
 * through a decoded JSON object. walkObject takes the first path element, walkKeyed or walkIndexed
 * looks it up, and walkValue decides whether the found value is walked further with the remaining
 * path or returned as it is.
 */
@file:JvmName("OAuth2LoginManagerKt")

package fi.selbenix.maggio.library.login.oauth2

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.OAuth2Config

import org.json.JSONArray
import org.json.JSONObject

/**
 * The value kept under this key is an absolute time in epoch milliseconds, as a string.
 */
internal const val KEY_EXPIRATION_TIME = "OAuth2LoginManager.ExpiresIn"
/**
 * 60000 ms: a token within one minute of expiry is refreshed before being handed out.
 */
internal const val EXPIRATION_THRESHOLD = 60000L

/**
 * Each name opens a separate store; all are encrypted with the master key the builder yields for
 * this context.
 */
internal fun createEncryptedPrefs(context: Context, name: String): SharedPreferences {
    return EncryptedSharedPreferences.create(
        context,
        name,
        MasterKey.Builder(context)
            .apply { setKeyScheme(MasterKey.KeyScheme.AES256_GCM) }
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
}

private fun walkIndexed(
    json: JSONObject,
    index: Int,
    path: List<OAuth2Config.UsernamePathElement>
): Any? {
    // An Index on an object looks up the member named by the index's decimal string, expects an
    // array there and takes that same index from it: index 1 on {"1": ["a", "b"]} gives "b".
    val currentValue = json.optJSONArray(index.toString())
    if (currentValue == null) {
        Log.warn("Trying to access index $index in a non-array value")
        return null
    }
    return walkArray(currentValue, index, path)
}

private fun walkArray(
    array: JSONArray,
    index: Int,
    path: List<OAuth2Config.UsernamePathElement>
): Any? {
    // An index at or past the end yields null, such as index 2 on a two-element array.
    if (array.length() <= index) {
        Log.warn("Invalid index $index for a ${array.length()} element array")
        return null
    }
    return walkValue(array.get(index), path)
}

private fun walkValue(
    value: Any?,
    path: List<OAuth2Config.UsernamePathElement>
): Any? {
    val first = path.firstOrNull()
    return when {
        value is JSONObject -> walkObject(value, path)
        // A following Index is consumed here; when a Key follows an array instead, the array
        // itself is returned.
        value is JSONArray && first is OAuth2Config.UsernamePathElement.Index ->
            walkArray(value, first.index, path.drop(1))
        else -> value
    }
}

private fun walkKeyed(
    json: JSONObject,
    key: String,
    path: List<OAuth2Config.UsernamePathElement>
): Any? {
    // A missing key yields null with a warning.
    val currentValue = json.has(key).let { has ->
        if (!has) {
            Log.warn("Trying to access key $key in a non-object value")
            return null
        } else {
            json.get(key)
        }
    }
    // An array is walked by a following index; any other non-object value is returned as is,
    // and any remaining path elements are not applied.
    return walkValue(currentValue, path)
}

/**
 * Path [Key "user", Key "name"] on {"user": {"name": "x"}} goes through walkKeyed, walkValue,
 * walkObject and walkKeyed again, ending with "x".
 */
internal fun walkObject(
    json: JSONObject,
    path: List<OAuth2Config.UsernamePathElement>
): Any? {
    // An empty path returns the object itself, which getUserName then rejects as not a String.
    if (path.isEmpty()) return json

    val first = path.first()
    val within = path.drop(1)

    return when (first) {
        is OAuth2Config.UsernamePathElement.Index -> walkIndexed(json, first.index, within)
        is OAuth2Config.UsernamePathElement.Key -> walkKeyed(json, first.key, within)
    }
}
