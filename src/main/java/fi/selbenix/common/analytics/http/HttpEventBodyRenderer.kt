package fi.selbenix.common.analytics.http

import java.net.URLEncoder

/** Makes the request body of an HTTP analytics event from its configuration and the event context. */
object HttpEventBodyRenderer {
    /**
     * TEXT renders `body` as a template; JSON renders `body_json` with every value as JSON (a
     * missing one as null); FORM renders each of `body_parameters` and URL-encodes them as
     * `key=value&...`. Null when there is no body or no context, or a template fails.
     */
    @JvmStatic
    fun renderEventBody(event: HttpAnalyticsEvent, context: HashMap<String, Any>?): ByteArray? {
        context ?: return null
        val body = when (event.outputMode) {
            HttpAnalyticsEvent.OutputMode.TEXT -> HttpEventMustacheBodyRenderer.renderTemplate(event.body, context)
            HttpAnalyticsEvent.OutputMode.JSON -> HttpEventMustacheBodyRenderer.renderTemplate(event.bodyJson, context, safe = true)
            HttpAnalyticsEvent.OutputMode.FORM -> event.bodyParameters?.let { parameters ->
                val values = parameters.mapValues { (_, template) -> HttpEventMustacheBodyRenderer.renderTemplate(template, context) }
                if (values.values.any { it == null }) return null
                values.entries.joinToString("&") { (key, value) ->
                    "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
                }
            }
        }
        return body?.toByteArray(Charsets.UTF_8)
    }
}
