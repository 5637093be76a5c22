/*
 * Persists an arbitrary map in private shared preferences as JSON, wrapped in a single-field
 * holder so that Gson writes it under a data key. Reads and writes both go through one property,
 * and failures in either direction are logged and treated as absent or skipped.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.Context

import androidx.core.content.edit

import com.google.gson.Gson

import fi.selbenix.common.Log

class EntitlementsAnalyticsDataStore(
    context: Context,
    private val gson: Gson
) {
    private val prefs = context.getSharedPreferences("entitlements_analytics_data", Context.MODE_PRIVATE)

    var analyticsData: Map<*, *>?
        get() = prefs.getString("analytics_data", null)
            ?.let {
                try {
                    // Malformed stored JSON makes the getter return null instead of throwing.
                    gson.fromJson(it, SerializedAnalyticsData::class.java)
                } catch (e: Throwable) {
                    Log.warn(e)
                    null
                }
            }
            ?.data
        set(data) {
        if (data != null) {
            // If serialization throws, nothing is written, so the previously stored value stays in
            // place.
            val string =
                try {
                    gson.toJson(SerializedAnalyticsData(data))
                } catch (e: Throwable) {
                    Log.warn(e)
                    null
                }
            if (string != null) {
                prefs.edit { putString("analytics_data", string) }
            }
        } else {
            // 'data' is null, so we remove the data.
            prefs.edit { remove("analytics_data") }
        }
    }

    data class SerializedAnalyticsData(
        val data: Map<*, *>
    )
}
