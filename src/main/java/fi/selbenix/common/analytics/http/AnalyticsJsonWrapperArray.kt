package fi.selbenix.common.analytics.http

import com.google.gson.Gson

/** Wraps a collection so that its string form is a JSON array, for Mustache templates. */
class AnalyticsJsonWrapperArray(private val items: Iterable<*>) {
    override fun toString(): String = Gson().toJson(items.toList())
}
