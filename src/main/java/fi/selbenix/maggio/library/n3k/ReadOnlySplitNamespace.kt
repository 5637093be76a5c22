package fi.selbenix.maggio.library.n3k

/**
 * Used to contain the constants in first namespace, and the locally set values in the second namespace.
 */
class ReadOnlySplitNamespace(val constants: EvaluationNamespace, val localValues: EvaluationNamespace) : EvaluationNamespace {
    override operator fun get(name: String): Any? {
        // A local value shadows a constant with the same name. A local that is null falls through
        // to the constant.
        return localValues[name] ?: constants[name]
    }
}
