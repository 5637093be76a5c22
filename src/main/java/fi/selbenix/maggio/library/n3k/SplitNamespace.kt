/*
 * Layers writable local names over a constants namespace: lookups try the locals first and fall
 * back to the constants, and writes always go to the locals. A local set to null falls through to
 * any constant of the same name, because get treats null as missing.
 */
package fi.selbenix.maggio.library.n3k

class SplitNamespace(
    val constants: EvaluationNamespace,
    localValues: Map<String, Any?> = emptyMap()
) : EvaluationNamespaceWritable {
    /**
     * Names set to null count as not set.
     */
    val allLocalValues: Map<String, Any>
        get() = localValues.filterValues { it != null }.mapValues { it.value!! }

    private var localValues: MutableMap<String, Any?> = localValues.toMutableMap()

    override fun get(name: String): Any? {
        return localValues[name] ?: constants[name]
    }

    override fun set(name: String, value: Any?) {
        localValues[name] = value
    }

    fun putAll(map: Map<String, Any?>) {
        localValues.putAll(map)
    }

    override fun copy(): SplitNamespace {
        // Only writable constants can change, so only those are copied.
        val copiedConstants = (constants as? EvaluationNamespaceWritable)?.copy() ?: constants
        return SplitNamespace(copiedConstants, copyMutableMap(localValues))
    }
}
