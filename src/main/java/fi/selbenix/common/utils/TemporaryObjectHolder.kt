package fi.selbenix.common.utils

import fi.selbenix.common.safeUncheckedCast

/**
 * Temporary object holder that can be used for saving and fetching APP- local objects that cannot
 * be saved to bundles or sent to intents.
 *
 * Note: Use wisely.
 */
public object TemporaryObjectHolder {
    /**
     * Backing map initialized with empty map.
     */
    private val objects = mutableMapOf<String, Any>()

    /**
     * Check if object exists with [key]
     *
     * @return [Boolean] telling if value was found or not
     */
    @Suppress("unused")
    public fun hasValue(key: String): Boolean {
        return objects[key] != null
    }

    /**
     * Get and drop object for [key]
     *
     * @return dropped value
     */
    public fun <T : Any> consume(key: String): T? {
        // The entry is removed before the cast, so a stored value can be consumed at most once.
        return objects.remove(key)?.safeUncheckedCast<T>()
    }

    /**
     * Save an object into holder with [key]
     */
    public fun save(key: String, aObject: Any?) {
        // Saving null does not clear an existing value under the same key.
        aObject?.let {
            objects[key] = aObject
        }
    }
}
