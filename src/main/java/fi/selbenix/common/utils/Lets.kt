/*
 * Runs a block only when all two, three or four nullable arguments are non-null, passing them to
 * it as non-null types. The tuple variants reuse these to bundle the values into a Pair, Triple or
 * Tuple4.
 */
package fi.selbenix.common.utils

public inline fun <T1: Any, T2: Any, R: Any> allLet(o1: T1?, o2: T2?, block: (T1, T2) -> R): R? {
    // R is non-null, so a null result always means at least one argument was null and the block
    // never ran.
    return when {
        o1 != null && o2 != null -> block(o1, o2)
        else -> null
    }
}

public fun <T: Any, E: Any> allLetTuple(a1: T?, a2: E?): Pair<T, E>? {
    return allLet(a1, a2) { a, b -> Pair(a, b) }
}

public inline fun <T1: Any, T2: Any, T3: Any, R: Any> allLet(o1: T1?, o2: T2?, o3: T3?, block: (T1, T2, T3) -> R): R? {
    return when {
        o1 != null && o2 != null && o3 != null -> block(o1, o2, o3)
        else -> null
    }
}

public fun <T: Any, E: Any, F: Any> allLetTuple(a1: T?, a2: E?, a3: F?): Triple<T, E, F>? {
    return allLet(a1, a2, a3) { a, b, c -> Triple(a, b, c) }
}

public inline fun <T1: Any, T2: Any, T3: Any, T4: Any, R: Any> allLet(o1: T1?, o2: T2?, o3: T3?, o4: T4?, block: (T1, T2, T3, T4) -> R): R? {
    return when {
        o1 != null && o2 != null && o3 != null && o4 != null -> block(o1, o2, o3, o4)
        else -> null
    }
}

public fun <T: Any, E: Any, F: Any, G: Any> allLetTuple(a1: T?, a2: E?, a3: F?, a4: G?): Tuple4<T, E, F, G>? {
    return allLet(a1, a2, a3, a4) { a, b, c, d -> Tuple4(a, b, c, d) }
}
