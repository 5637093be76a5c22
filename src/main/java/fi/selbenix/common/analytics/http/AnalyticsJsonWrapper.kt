package fi.selbenix.common.analytics.http

import com.google.gson.Gson
import com.samskivert.mustache.Mustache.Lambda

/**
 * Wraps an object so that its string form is JSON, leaving Mustache lambdas untouched.
 *
 * @param obj The object to wrap.
 */
class AnalyticsJsonWrapper(private val obj: Any?) {
    private val gson = Gson()

    private fun toJson(obj: Any?): Any? {
        return when {
            obj == null -> null
            // Passed through unchanged so Mustache can still invoke the lambda.
            obj is Lambda -> {
                obj
            }
            obj is String -> {
                // "formats" given string to JSON string, hence inner quotation
                // marks are escaped, e.g. "John \"Big Boss\" Snake".
                gson.toJson(obj).removeSuffix("\"").removePrefix("\"")
            }
            obj.javaClass.isPrimitive -> {
                // int, long, short, byte, char, float, double or boolean
                obj
            }
            else -> {
                // Collections and objects become a full JSON document.
                gson.toJson(obj)
            }
        }
    }

    override fun toString(): String {
        return toJson(obj).toString()
    }
}
