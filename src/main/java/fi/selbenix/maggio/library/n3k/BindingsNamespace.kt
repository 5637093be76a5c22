package fi.selbenix.maggio.library.n3k

/// A namespace of everything defined in bindings.
class BindingsNamespace(
    // The namespace that provides names that were not
    // overwritten in our bindings.
    private var base: EvaluationNamespaceWritable,

    // The layout spec constants.
    private val constants: EvaluationNamespace
) : EvaluationNamespaceWritable {
    // The namespace of names overridden in this spec's bindings.
    private var overrides: SplitNamespace = SplitNamespace(EmptyNamespace)

    /**
     * The copy starts with empty overrides, so earlier writes carry over only through the copied
     * base.
     */
    override fun copy(): EvaluationNamespaceWritable {
        return BindingsNamespace(
            this.base.copy(),
            (this.constants as? EvaluationNamespaceWritable)?.copy() ?: this.constants
        )
    }

    /**
     * A null value counts as absent, so a name bound to null falls through to the next layer.
     */
    override operator fun get(name: String): Any? {
        // First, look in overrides.
        var v = this.overrides.get(name)
        if (v != null) {
            return v
        }

        // Then, look in constants.
        v = this.constants.get(name)
        if (v != null) {
            return v
        }

        // Finally, look in parents.
        return this.base.get(name)
    }

    /**
     * Writes also reach base, so outer scopes see them; overrides keeps them ahead of constants on
     * lookup.
     */
    override fun set(name: String, value: Any?) {
        this.base.set(name, value)
        this.overrides.set(name, value)
    }
}
