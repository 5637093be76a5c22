/*
 * Typed failures thrown while evaluating logic. They carry the failing expression, the argument
 * counts, or the value and expected type that failed conversion.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

/**
 * An error happening at runtime when executing logic.
 */
sealed class RunError : Exception() {
    data class MissingRequiredValue(val expression: ExpressionTreeNode) : RunError()
    data class BadNumberOfArguments(val expected: Int, val actual: Int) : RunError()
    /**
     * index is the argument's zero-based position.
     */
    data class ParameterConversionFailure(val index: Int, val value: Any?, val expectedType: String) : RunError()
    data class ReturnValueConversionFailure(val value: Any?, val expectedType: String) : RunError()
}
