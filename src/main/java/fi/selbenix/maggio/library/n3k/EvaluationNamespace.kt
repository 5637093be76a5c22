package fi.selbenix.maggio.library.n3k

interface EvaluationNamespace {
    /// Return `null` to indicate that there is NO value for input name.
    /// Throw to indicate critical failure looking up a value for this name.
    operator fun get(name: String): Any?

    @Throws(EvaluationError.EmptyName::class)
    fun value(name: List<String>): Any? {
        // An empty path throws EmptyName before the try block, so it is the one failure that
        // reaches the caller.
        val headKey = name.firstOrNull() ?: throw EvaluationError.EmptyName
        return try {
            // Any lookup failure, including a missing segment or a non-namespace intermediate
            // value, is swallowed and reported as null.
            contextValue(headKey, name.drop(1))
        } catch (error: Exception) {
            null
        }
    }

    @Throws(EvaluationError.BadType::class, NameLookupInContextFailed::class)
    private fun contextValue(key: String, remaining: List<String>): Any {
        val value = this[key] ?: throw NameLookupInContextFailed(key, null)
        val nextKey = remaining.firstOrNull()
        if (nextKey != null) {
            val embeddedNamespace =
                value.asNamespace() ?: throw EvaluationError.BadType("EvaluationNamespace", value::class.toString())
            try {
                embeddedNamespace.contextValue(nextKey, remaining.drop(1))?.let { return it }
            } catch (error: Exception) {
                throw NameLookupInContextFailed(key, error)
            }
        }
        return value
    }
}
