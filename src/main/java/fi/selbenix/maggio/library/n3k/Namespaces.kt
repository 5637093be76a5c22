/*
 * Name-to-value namespaces for evaluation: a read-only map view, a writable map whose copy keeps
 * later writes apart, and an empty namespace that answers null for every name.
 */
package fi.selbenix.maggio.library.n3k

interface EvaluationNamespaceWritable : EvaluationNamespace {
    operator fun set(name: String, value: Any?)

    fun copy(): EvaluationNamespaceWritable
}

class MapNamespace(map: Map<String, Any?> = emptyMap()) : EvaluationNamespace {
    /**
     * Holds the given map itself, not a copy, so changes made through the caller's map show here.
     */
    val values: Map<String, Any?> = map

    override fun get(name: String): Any? = values[name]
}

/**
 * A writable map namespace; writing null removes the name. copy() copies the map.
 */
class MutableMapNamespace(val values: MutableMap<String, Any>) : EvaluationNamespaceWritable {
    override fun get(name: String): Any? = values[name]

    override fun set(name: String, value: Any?) {
        if (value == null) values.remove(name) else values[name] = value
    }

    override fun copy(): MutableMapNamespace = MutableMapNamespace(values.toMutableMap())
}

object EmptyNamespace : EvaluationNamespace {
    override fun get(name: String): Any? = null
}
