/*
 * Reads and writes string values by key, optionally with a time to live.
 */
package fi.selbenix.common.interfaces

interface ReadWriteKeyValueStore {
    fun get(key: String): String?

    fun set(key: String, value: String?)

    fun set(key: String, value: String?, timeToLiveSeconds: Double)
}
