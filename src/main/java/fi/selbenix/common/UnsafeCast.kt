package fi.selbenix.common

/** An unchecked cast; a wrong type shows up where the value is used. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.unsafeCast(): T = this as T

/** An unchecked cast that keeps null as null. */
@Suppress("UNCHECKED_CAST")
fun <T> Any?.safeUncheckedCast(): T? = this as? T
