package fi.selbenix.common

/** A box whose value lambdas can change. */
class Mutable<T>(var value: T? = null)

class MutableBoolean(var value: Boolean = false)
