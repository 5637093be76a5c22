/*
 * Exposes two functions to layout expressions, isSet and setOnTap, both backed by a shared key
 * store. Each takes exactly one string key, answers null for a null key, and records the key in a
 * concurrent set of accessed keys. isSet reports whether the store holds a value for the key.
 * setOnTap returns a tap action that stores an empty byte array under the key only when it runs.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.sharedstate.SharedStateStorage
import java.util.concurrent.ConcurrentHashMap

class SharedState(
    private val sharedStateStorage: SharedStateStorage
) : EvaluationNamespace {
    val accessedKeys: Set<String>
        get() = _accessedKeys

    /**
     * Keys are only ever added, never removed, so the set grows over the life of this object.
     */
    private val _accessedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Any other name resolves to null, so this namespace answers only for these two names.
     */
    override fun get(name: String): Any? {
        return when (name) {
            "isSet" -> object : AnyFunc {
                @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
                override fun run(args: List<Any?>): Any? {
                    if (args.size != 1) {
                        throw RunError.BadNumberOfArguments(1, args.size)
                    }
                    // A null argument yields null instead of an error
                    if (args[0] == null) {
                        return null
                    }
                    val key = args[0] as? String
                        ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                    return read(key)
                }
            }
            "setOnTap" -> object : AnyFunc {
                @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
                override fun run(args: List<Any?>): Any? {
                    if (args.size != 1) {
                        throw RunError.BadNumberOfArguments(1, args.size)
                    }
                    // A null argument yields null instead of an error
                    if (args[0] == null) {
                        return null
                    }
                    val key = args[0] as? String
                        ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                    return writeLazy(key)
                }
            }
            else -> null
        }
    }

    private fun read(key: String): Boolean {
        _accessedKeys.add(key)
        // Presence alone counts as set, so the empty byte array written by writeLazy still makes
        // this true.
        return sharedStateStorage[key] != null
    }

    private fun writeLazy(key: String): TapAction {
        // The key is recorded when the action is created, not when it is tapped, so it appears in
        // accessedKeys even if the tap never happens.
        _accessedKeys.add(key)
        return TapAction {
            sharedStateStorage[key] = byteArrayOf()
        }
    }
}
