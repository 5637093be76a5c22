/*
 * List helpers that merge a list of nullable maps into one map, and take a prefix clamped to the
 * list size.
 */
package fi.selbenix.common.extensions

fun <K, V> List<Map<K, V>?>.flatten(): Map<K, V> =
    fold(mutableMapOf()) { acc, map ->
        if (map != null) {
            // Later maps overwrite earlier values for the same key, and null entries are skipped.
            acc.putAll(map)
        }
        acc
    }

fun <T> List<T>.prefix(count: Int): List<T> {
    return if (count < size) subList(0, count) else subList(0, size)
}
