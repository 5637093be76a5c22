/*
 * Provides a shallow map copy that duplicates nested mutable map namespaces, and a builder that
 * turns path keys into nested maps.
 */
@file:JvmName("EvaluationNamespaceKt")

package fi.selbenix.maggio.library.n3k

internal fun copyMutableMap(map: Map<String, Any?>): Map<String, Any?> = map.mapValues { (_, value) ->
    if (value is MutableMapNamespace) value.copy() else value
}

/**
 * Entries apply in iteration order: ["a","b"]→1 then ["a","c"]→2 gives {a:{b:1,c:2}}, but a later
 * ["a"]→3 replaces that nested map; a non-map value in the way is replaced by a new map, and empty
 * keys are skipped.
 */
fun makeNamespaceMapWithStringListToAny(source: Map<List<String>, Any>): Map<String, Any> {
    fun insertInto(into: MutableMap<String, Any>, key: List<String>, value: Any) {
        val headKey = key.firstOrNull() ?: return
        val tail = key.drop(1)
        if (tail.isEmpty()) {
            into[headKey] = value
        } else {
            val maybeOldValue = into[headKey]
            val maybeOldMap = maybeOldValue as? MutableMap<String, Any>
            if (maybeOldMap != null) {
                insertInto(maybeOldMap, tail, value)
            } else {
                var newMap = mutableMapOf<String, Any>()
                insertInto(newMap, tail, value)
                into[headKey] = newMap
            }
        }
    }
    return source.entries.fold(mutableMapOf<String, Any>(), { accum, el ->
        insertInto(accum, el.key, el.value)
        accum
    })
}
