package fi.selbenix.ads

import org.json.JSONArray
import org.json.JSONObject

/** Receives the analytics events of ad content. */
interface IAnalyticsLogger {
    fun logEvent(type: String, hierarchy: JSONArray, data: JSONObject)
}
