/*
 * Holds one QuickJs instance; after close, evaluate and set return null and never reach the
 * engine.
 */
package fi.selbenix.common.javascript

import fi.selbenix.quickjs.QuickJs

class JavaScriptEngine {
    private var engine: QuickJs? = QuickJs.create()

    fun close() {
        engine?.close()
        // Clearing the field makes repeated close calls do nothing.
        engine = null
    }

    fun evaluate(script: String): Any? {
        return engine?.evaluate(script)
    }

    fun <T : Any> set(name: String, type: Class<T>, obj: T): Unit? {
        return engine?.set(name, type, obj)
    }
}
