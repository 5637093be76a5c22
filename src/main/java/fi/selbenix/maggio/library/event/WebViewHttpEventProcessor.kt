/*
 * Receives function calls forwarded from web content and acts only on one function name. For that
 * name it parses the JSON parameter string into an Event with a name and attributes. If a
 * publisherId is available, the event is enriched with publisher parameters before being written
 * to LibraryAnalytics. The processor holds no state between calls.
 */
package fi.selbenix.maggio.library.event

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

class WebViewHttpEventProcessor {
    private fun shouldInterceptEvent(functionName: String?): Boolean {
        return  ("richie.triggerAnalyticsEvent" == functionName)
    }

    /**
     * A null or unrecognised function name returns silently, with no log and no event.
     */
    fun processEvent(functionName: String?, parameters: String?, publisherId: String?, publisherName: String?) {
        if (functionName == null || !shouldInterceptEvent(functionName)) {
            return
        }

        if (functionName != "richie.triggerAnalyticsEvent") {
            Log.info("Function not supported: $functionName")
            return
        }

        // A null result means the parameters were missing, unparsable or wrongly shaped. Publisher
        // parameters are added only when publisherId is non-null.
        when (val event = eventFromParameters(parameters)) {
            null -> return
            else -> {
                if (publisherId != null) {
                    LibraryAnalytics.write(event.libraryEventWithArticleParameters(publisherId, publisherName))
                } else {
                    LibraryAnalytics.write(event)
                }
            }
        }
    }

    /**
     * Expects {"payload":{"name":"X","params":{"a":1}}}, which yields an Event named "X" with
     * attribute a = 1. Every other shape returns null, and only some of those cases log.
     */
    private fun eventFromParameters(json: String?): Event? {
        if (json == null) {
            return null
        }

        var event: Event? = null
        val mapper = ObjectMapper()
        // Parse exceptions become null, so a malformed string and a JSON null literal share the
        // same log-and-return path.
        val payload = try {
            mapper.readValue(json, HashMap::class.java)
        } catch (e: Exception) {
            null
        } ?: run {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $json")
            return null
        }
        if (payload.containsKey("payload")) {
            val payloadParameters = payload["payload"] as? Map<*, *> ?: return null
            if (payloadParameters.containsKey("name") && payloadParameters.containsKey("params")) {
                val name = payloadParameters["name"] as? String ?: return null
                val params = payloadParameters["params"] as? Map<*, *> ?: return null
                var created = Event.create(name)
                // Non-String keys are skipped. Values are passed on as Jackson produced them, so
                // nested maps and numbers are kept.
                for (key in params.keys) {
                    val value = params[key]
                    if (key is String) {
                        created = created.withAttribute(key, value)
                    }
                }
                event = created
            } else {
                Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $json")
            }
        } else {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $json")
        }

        return event
    }
}
