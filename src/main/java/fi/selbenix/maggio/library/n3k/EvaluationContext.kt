package fi.selbenix.maggio.library.n3k

/**
 * What an expression is evaluated against: the names in scope plus the shared helpers that
 * functions, macros and text styles use.
 */
interface EvaluationContext {
    val assetAccess: AssetAccess
    val dateFormatters: DateFormatters
    val fonts: Fonts
    val scaler: ValueScaler
    val namespace: EvaluationNamespace
    val typefaceMetrics: TypefaceMetrics

    /**
     * A context whose names come from namespace first and from this context's names after it.
     */
    fun withOverlayNamespace(namespace: EvaluationNamespace): EvaluationContext =
        DefaultContext(assetAccess, dateFormatters, fonts, scaler, ReadOnlySplitNamespace(this.namespace, namespace), typefaceMetrics)
}

data class DefaultContext(
    override val assetAccess: AssetAccess,
    override val dateFormatters: DateFormatters,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    override val namespace: EvaluationNamespace,
    override val typefaceMetrics: TypefaceMetrics,
) : EvaluationContext

/**
 * A context whose namespace can be swapped, so one instance can be pooled and reused.
 */
class MutableNamespaceContext(
    override val assetAccess: AssetAccess,
    override val dateFormatters: DateFormatters,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    override var namespace: EvaluationNamespace,
    override val typefaceMetrics: TypefaceMetrics,
) : EvaluationContext

/**
 * A context over a SplitNamespace, whose local values are the names bound so far.
 */
class BindingsEvaluationContext private constructor(
    private val parent: EvaluationContext,
    val splitNamespace: SplitNamespace,
) : EvaluationContext by parent {
    override val namespace: EvaluationNamespace
        get() = splitNamespace

    override fun withOverlayNamespace(namespace: EvaluationNamespace): EvaluationContext =
        DefaultContext(assetAccess, dateFormatters, fonts, scaler, ReadOnlySplitNamespace(splitNamespace, namespace), typefaceMetrics)

    companion object {
        /**
         * The names are looked up first, then the parent's names.
         */
        fun makeWithOverlayNames(parent: EvaluationContext, names: Map<String, Any?>): BindingsEvaluationContext =
            BindingsEvaluationContext(parent, SplitNamespace(parent.namespace, names))

        /**
         * Only the given names are visible.
         */
        fun makeWithOnlyNames(parent: EvaluationContext, names: Map<String, Any?>): BindingsEvaluationContext =
            BindingsEvaluationContext(parent, SplitNamespace(EmptyNamespace, names))
    }
}
