package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache

/**
 * This map holds no entries of its own. Lookups and size read from sourceContext, dotted keys are
 * resolved through nested maps, and returned values are wrapped.
 */
internal class JsonificatorContext(private val sourceContext: Map<String, Any?>) : HashMap<String, Any?>() {
    private val sourceSize = sourceContext.size
    override fun containsValue(value: Any?) = sourceContext.containsValue(value)
    override val entries: MutableSet<MutableMap.MutableEntry<String, Any?>>
        get() = super.entries
    override val keys: MutableSet<String>
        get() = super.keys
    /**
     * size and isEmpty follow sourceContext, but entries, keys and values come from the inherited
     * map, which this class never fills.
     */
    override val size: Int
        get() = sourceSize
    override val values: MutableCollection<Any?>
        get() = super.values

    override fun isEmpty() = sourceContext.isEmpty()

    override fun containsKey(key: String): Boolean {
        // Direct check in the top-level context
        if (sourceContext.containsKey(key)) return true

        // Check in nested contexts following a dotted key
        val keyParts = key.split(".")
        var currentContext = sourceContext

        for ((index, part) in keyParts.withIndex()) {
            // Key not found, return false and exit
            if (!currentContext.containsKey(part)) {
                return false
            } else {
                // Key found and it equals the last part, do not descend
                if (index == keyParts.lastIndex) {
                    continue
                }

                // Navigate deeper into the map structure
                val value = currentContext[part]
                if (value is Map<*, *>) {
                    val next = value as? Map<String, Any?> ?: return false
                    currentContext = next
                } else {
                    return false
                }
            }
        }
        return true
    }

    override fun get(key: String): Any? {
        // Direct retrieval (for non-nested or top-level keys)
        sourceContext[key]?.let {
            return wrapValue(it)
        }

        // Nested retrieval for keys in the form of "a.b.c"
        val keyParts = key.split(".")
        var currentContext = sourceContext
        var value: Any? = null

        for ((index, part) in keyParts.withIndex()) {
            value = currentContext[part]
            if (value is Map<*, *>) {
                currentContext = value as? Map<String, Any?> ?: return null
            } else if (index != keyParts.lastIndex) {
                return null
            }
        }

        return wrapValue(value)
    }


    // Lambdas and booleans are passed through as is; iterables and other values get JSON wrappers
    private fun wrapValue(obj: Any?): Any? = when (obj) {
        // Null is kept as null so that the compiler's default value applies.
        null -> null
        is Mustache.Lambda -> obj
        is Boolean -> obj
        is Iterable<*> -> AnalyticsJsonWrapperArray(obj)
        else -> AnalyticsJsonWrapper(obj)
    }

    override fun getOrDefault(key: String, defaultValue: Any?): Any? {
        return super.getOrDefault(key, defaultValue)
    }

    override fun remove(key: String): Any? {
        return super.remove(key)
    }

    override fun remove(key: String, value: Any?): Boolean {
        return super.remove(key, value)
    }
}
