/*
 * Exceptions thrown while evaluating layout expressions. A sealed hierarchy covers the typed
 * evaluation failures. Lookup failures and invalid colours are separate exceptions outside that
 * hierarchy, so a when over EvaluationError does not catch them.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FontStyle
import kotlin.reflect.KClass

/**
 * Failures while evaluating expressions of the layout language.
 */
sealed class EvaluationError : Exception() {
    object EmptyName : EvaluationError()

    /**
     * Carries class names as strings, without an expression; forceAsDouble fills them from KClass
     * toString.
     */
    data class BadType(val expected: String, val actual: String) : EvaluationError()

    data class MissingValue(val expression: ExpressionTreeNode) : EvaluationError()

    data class BadExpressionType(val expression: ExpressionTreeNode, val expected: String, val actual: String) : EvaluationError()

    data class IncompleteValue(val type: KClass<*>, val field: String) : EvaluationError()

    data class FontNotFound(val family: String, val weight: Int, val style: FontStyle) : EvaluationError()
}

/**
 * Thrown by evaluate when a call names no bound function. key is the dotted name path.
 */
class NameLookupInContextFailed(val key: String, cause: Throwable?) : Exception("Name lookup failed for '$key'", cause)

class InvalidColorException(val value: Any) : Exception("Invalid color: $value")
