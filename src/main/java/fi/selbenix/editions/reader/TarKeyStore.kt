package fi.selbenix.editions.reader

import android.content.Context
import org.json.JSONObject

/**
 * The archive key and IV of each downloaded issue, hex encoded, as the download info gave them.
 * They are kept so a downloaded issue can be opened again without a new entitlement request.
 */
class TarKeyStore(context: Context) {
    data class Values(val key: String, val iv: String)

    private val preferences = context.getSharedPreferences("editions-tar-keys", Context.MODE_PRIVATE)

    fun get(issueId: String): Values? =
        preferences.getString(issueId, null)?.let {
            val json = JSONObject(it)
            Values(json.getString("key"), json.getString("iv"))
        }

    fun put(issueId: String, values: Values) {
        preferences.edit().putString(issueId, JSONObject().put("key", values.key).put("iv", values.iv).toString()).apply()
    }

    fun remove(issueId: String) {
        preferences.edit().remove(issueId).apply()
    }
}
