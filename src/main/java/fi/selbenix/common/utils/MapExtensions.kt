/*
 * Returns the value of the first key that matches ignoring case, in iteration order.
 */
package fi.selbenix.common.utils

public fun <T> Map<String, T>.getCaseInsensitive(key: String): T? {
    return keys.firstOrNull {
        it.equals(key, ignoreCase = true)
    }?.let {
        get(it)
    }
}
