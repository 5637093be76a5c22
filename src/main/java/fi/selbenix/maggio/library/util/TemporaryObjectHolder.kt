/*
 * Process-wide map where a value saved under a key can be taken once: consume removes it, and
 * saving null keeps any earlier value.
 */
package fi.selbenix.maggio.library.util

import fi.selbenix.common.safeUncheckedCast

object TemporaryObjectHolder {
    private val objects = mutableMapOf<String, Any>()

    fun <T> consume(key: String): T? {
        val value = objects.remove(key) ?: return null
        return value.safeUncheckedCast()
    }

    fun hasValue(key: String): Boolean {
        return objects[key] != null
    }

    fun save(key: String, value: Any?) {
        if (value != null)
            objects[key] = value
    }
}
