/*
 * Builds a set of named values from layout-spec bindings and lets code run with them in scope.
 * Conditional bindings are filtered by evaluating their conditions, then flattened, then evaluated
 * in order so that each binding can refer to those before it. The try variants log any exception
 * and fall back to an empty set of names. run layers the values under a fresh namespace and copies
 * whatever the callback wrote back into the caller's namespace.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ConditionalBindings
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

class Bindings(
    private val context: BindingsEvaluationContext,
) {
    val values: Map<String, Any>
        get() {
            return this.context.splitNamespace.allLocalValues
        }

    /**
     * Lookups check the binding values before namespace, because BindingsNamespace reads its
     * constants before its base. Names written inside function are copied into namespace only
     * after it returns; if function throws, that copy is skipped.
     */
    fun <T> run(namespace: SplitNamespace, function: (SplitNamespace) -> T): T {
        val bindings = BindingsNamespace(namespace, MapNamespace(this.values))
        val inner = SplitNamespace(bindings, mapOf())
        val r = function(inner)

        namespace.putAll(inner.allLocalValues)

        return r
    }

    companion object {
        fun makeWithNames(names: Map<String, Any?>, evaluationContext: EvaluationContext): Bindings {
            return Bindings(BindingsEvaluationContext.makeWithOverlayNames(evaluationContext, names))
        }

        /**
         * Later keys and chunks see earlier results. For example, with a = 2 and then b = a + 1, b
         * is evaluated against a context already holding a, which gives 3. A later binding of the
         * same key overwrites the earlier one.
         */
        fun makeWithSpecBidings(specBindings: List<Map<String, ExpressionTreeNode>>, evaluationContext: EvaluationContext): Bindings {
            val accumulator = mutableMapOf<String, Any?>()
            var bindingContext: BindingsEvaluationContext = BindingsEvaluationContext.makeWithOverlayNames(evaluationContext, accumulator)

            for (bindingChunk in specBindings) {
                for (binding in bindingChunk) {
                    val value = evaluate(binding.value, bindingContext)
                    accumulator[binding.key] = value

                    // After each value addition, we build a new context to use for
                    // future evaluations.
                    bindingContext = BindingsEvaluationContext.makeWithOverlayNames(evaluationContext, accumulator)
                }
            }

            return Bindings(bindingContext)
        }

        fun makeWithConditionalBindings(conditionalBindings: List<ConditionalBindings>, evaluationContext: EvaluationContext): Bindings {
            val specBindings = mutableListOf<ConditionalBindings>()

            for (binding in conditionalBindings) {
                // Every condition is checked against the outer context, so a condition cannot see
                // names bound by other conditional blocks.
                val result = evaluateConditional(binding.conditional, evaluationContext)
                if (result) {
                    specBindings.add(binding)
                }
            }

            val flattened = mutableListOf<Map<String, ExpressionTreeNode>>()
            for (bindingChunk in specBindings) {
                flattened.addAll(bindingChunk.content)
            }

            return Bindings.makeWithSpecBidings(flattened, evaluationContext)
        }

        fun tryWithSpec(spec: LayoutSpecification, log: StylingLog, evaluationContext: EvaluationContext): Bindings {
            return Bindings.tryWithConditionalBindings(spec.bindings, log, evaluationContext)
        }

        fun tryWithSpecBindings(specBindings: List<Map<String, ExpressionTreeNode>>, log: StylingLog, evaluationContext: EvaluationContext): Bindings {
            try {
                return Bindings.makeWithSpecBidings(specBindings, evaluationContext)
            } catch (e: Exception) {
                log.warn("Failed to add spec bindings", e)
                // Any failure discards all partly evaluated bindings, not just the failing one.
                return Bindings(BindingsEvaluationContext.makeWithOnlyNames(evaluationContext, mapOf()))
            }
        }

        fun tryWithConditionalBindings(conditionalBindings: List<ConditionalBindings>, log: StylingLog, evaluationContext: EvaluationContext): Bindings {
            try {
                return Bindings.makeWithConditionalBindings(conditionalBindings, evaluationContext)
            } catch (e: Exception) {
                log.warn("Failed to add conditional bindings", e)
                return Bindings(BindingsEvaluationContext.makeWithOnlyNames(evaluationContext, mapOf()))
            }
        }
    }
}
