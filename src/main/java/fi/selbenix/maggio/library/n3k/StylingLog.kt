/*
 * Formats leveled log messages with a stack of key-value context maps and sends them to a shared
 * logger or to standard output. Context is pushed with addContext or addContextKey and removed
 * with popContext or clearContext, all under a lock on this instance; each message takes a
 * snapshot of that stack.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log

class StylingLog(private val useLogging: Boolean = true) {

    private var context: MutableList<Map<String, Any>> = mutableListOf()

    // Messages with a level above this one are dropped
    private var level = 5

    private fun log(
        logLevel: Int,
        message: String,
        throwable: Throwable?,
        map: Map<String, Any>?
    ) {
        // Lower numbers are more severe; with level at 5, verbose (6) messages are dropped while
        // debug and above pass.
        if (logLevel > level) {
            return
        }
        val context = synchronized(this) {
            // A per-call map is added only to this snapshot, never to the stored stack; for
            // context [{a=1}], map {b=2} and message "x", the text becomes "x a: 1, b: 2".
            map?.let {
                val copy = context.toMutableList()
                copy.add(map)
                copy
            } ?: context.toList()
        }.flatMap { it.entries }
            .map { (key, value) -> "$key: $value" }
            .joinToString()
        var message = if (context.isNotEmpty()) {
            "$message $context"
        } else {
            message
        }
        if (useLogging) {
            Log.log(logLevel, message, throwable, 1)
        } else {
            // Without the shared logger, the level number and any throwable are put into the
            // printed line instead.
            message = "$logLevel: $message${throwable?.let { " $it" } ?: ""}"
            println(message)
        }
    }

    fun addContext(map: Map<String, Any>) {
        synchronized(this) {
            this.context.add(map)
        }
    }

    fun addContextKey(key: String, value: Any) {
        addContext(mapOf(key to value))
    }

    fun clearContext() {
        synchronized(this) {
            context.clear()
        }
    }

    fun debug(
        message: String,
        throwable: Throwable? = null,
        map: Map<String, Any>? = null
    ) {
        log(5, message, throwable, map)
    }

    fun error(
        message: String,
        throwable: Throwable? = null,
        map: Map<String, Any>? = null
    ) {
        log(2, message, throwable, map)
    }

    fun info(
        message: String,
        throwable: Throwable? = null,
        map: Map<String, Any>? = null
    ) {
        log(4, message, throwable, map)
    }

    fun popContext() {
        synchronized(this) {
            if (context.isNotEmpty()) {
                // Popping an empty stack does nothing rather than throwing.
                context.removeAt(context.lastIndex)
            }
        }
    }

    fun verbose(
        message: String,
        throwable: Throwable? = null,
        map: Map<String, Any>? = null
    ) {
        log(6, message, throwable, map)
    }

    fun warn(
        message: String,
        throwable: Throwable? = null,
        map: Map<String, Any>? = null
    ) {
        log(3, message, throwable, map)
    }
}
