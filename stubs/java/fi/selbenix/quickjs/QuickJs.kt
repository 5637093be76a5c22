// Stand-in for the QuickJS engine (its native library won't load on the JVM): the same calls, run by Rhino.
package fi.selbenix.quickjs

import java.io.Closeable
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/**
 * One JavaScript global scope. Scripts may run on any thread, one at a time; results come back as
 * Java values (String, Double, Boolean, or null for undefined/null).
 */
class QuickJs private constructor() : Closeable {
    private var scope: ScriptableObject? = call { cx -> cx.initStandardObjects() }

    @Synchronized
    fun evaluate(script: String): Any? {
        val globalScope = checkNotNull(scope) { "QuickJs is closed" }
        return call { cx ->
            val result = cx.evaluateString(globalScope, script, "script", 1, null)
            if (result == null || result is Undefined) null else Context.jsToJava(result, Any::class.java)
        }
    }

    /** Makes the object's methods of the given interface callable from scripts under name. */
    @Synchronized
    fun <T : Any> set(name: String, type: Class<T>, obj: T) {
        val globalScope = checkNotNull(scope) { "QuickJs is closed" }
        require(type.isInstance(obj)) { "$obj is no ${type.name}" }
        call { cx -> ScriptableObject.putProperty(globalScope, name, Context.javaToJS(obj, globalScope)) }
    }

    @Synchronized
    override fun close() {
        scope = null
    }

    companion object {
        @JvmStatic
        fun create(): QuickJs = QuickJs()

        private fun <R> call(block: (Context) -> R): R =
            ContextFactory.getGlobal().call { cx ->
                @Suppress("DEPRECATION")
                cx.optimizationLevel = -1
                cx.wrapFactory.isJavaPrimitiveWrap = false
                block(cx)
            } as R
    }
}
