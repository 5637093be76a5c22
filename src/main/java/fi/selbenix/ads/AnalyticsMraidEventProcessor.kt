package fi.selbenix.ads

import org.json.JSONArray
import org.json.JSONObject

/** Turns the analytics messages of ad pages into "ad" analytics events. */
internal class AnalyticsMraidEventProcessor(private val logger: IAnalyticsLogger) {
    /** The event's notificationType names it; the whole message is its data. */
    fun processAnalyticsEvent(event: JSONObject) {
        val name = event.optString(RichieMraidEventProcessor.NOTIFICATION_TYPE_KEY, "event")
        logger.logEvent(AD_EVENT_TYPE, JSONArray().put(name), event)
    }

    fun processNativePageChangeEvent(index: Int, name: String) {
        val data = JSONObject().put("index", index).put("name", name)
        logger.logEvent(AD_EVENT_TYPE, JSONArray().put("nativepage").put("display"), data)
    }

    private companion object {
        const val AD_EVENT_TYPE = "ad"
    }
}
