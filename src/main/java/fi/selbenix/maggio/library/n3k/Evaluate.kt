/*
 * Tree-walking interpreter for expressions of the layout language. evaluate dispatches on the kind
 * of node and resolves names and call targets through the context's namespace. operate handles
 * binary operators, delegating to valuesEqual, compare and arithmetic for the typed cases. Null
 * can pass through name lookups, equality and ??, but most operators demand non-null operands, and
 * type mismatches throw EvaluationError values built by badType. The remaining helpers convert
 * results to Double, Boolean or a namespace for other callers.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import java.util.Date
import kotlin.reflect.KClass

/**
 * Evaluates an expression: constants give themselves, names are looked up in the context's
 * namespace (a missing name gives null), calls run a function with the evaluated arguments or a
 * macro with the argument expressions.
 */
@JvmName("evaluateNode")
fun evaluate(node: ExpressionTreeNode, context: EvaluationContext): Any? = when (node) {
    is ExpressionTreeNode.Constant -> node.value
    is ExpressionTreeNode.Name -> context.namespace.value(node.path)
    is ExpressionTreeNode.ListLiteral -> node.items.map { evaluate(it, context) }
    is ExpressionTreeNode.Operation -> operate(node, context)
    is ExpressionTreeNode.Call -> {
        // The callee is itself looked up as a name, so functions and macros live in the same
        // namespace as data. A Macro gets the raw argument nodes. An AnyFunc gets all its
        // arguments evaluated, in order, before the call.
        when (val function = context.namespace.value(node.function)) {
            is Macro -> function.run(node.arguments, context)
            is AnyFunc -> function.run(node.arguments.map { evaluate(it, context) })
            // An unbound function name is a lookup failure, with its path joined by dots: ["date",
            // "format"] is reported as "date.format". A bound value that is not callable is a type
            // error instead.
            null -> throw NameLookupInContextFailed(node.function.joinToString("."), null)
            else -> throw badType(node, AnyFunc::class, function::class)
        }
    }
}

fun ExpressionTreeNode.evaluate(context: EvaluationContext): Any? = evaluate(this, context)

/**
 * Like evaluate, but a null result throws MissingValue.
 */
fun ExpressionTreeNode.requireEvaluate(context: EvaluationContext): Any =
    evaluate(this, context) ?: throw EvaluationError.MissingValue(this)

/**
 * A null result counts as false; any other non-Boolean result throws.
 */
@JvmName("evaluateConditionalNode")
fun evaluateConditional(node: ExpressionTreeNode, context: EvaluationContext): Boolean =
    when (val value = evaluate(node, context)) {
        null -> false
        is Boolean -> value
        else -> throw badType(node, Boolean::class, value::class)
    }

fun ExpressionTreeNode.evaluateConditional(context: EvaluationContext): Boolean = evaluateConditional(this, context)

/**
 * Any Number (Int, Long, Float and so on) widens to Double. A non-number gives null rather than
 * throwing.
 */
fun asDouble(value: Any): Double? = (value as? Number)?.toDouble()

@JvmName("asDoubleExtension")
fun Any.asDouble(): Double? = asDouble(this)

fun forceAsDouble(evaluationResult: Any): Double =
    asDouble(evaluationResult) ?: throw EvaluationError.BadType(Double::class.toString(), evaluationResult::class.toString())

@JvmName("forceAsDoubleExtension")
fun Any.forceAsDouble(): Double = forceAsDouble(this)

/**
 * Namespaces as they are; maps and lists (which expose count) wrapped.
 */
fun Any.asNamespace(): EvaluationNamespace? = when (this) {
    is EvaluationNamespace -> this
    is Map<*, *> -> {
        // The cast is unchecked: keys are assumed to be Strings, and a map with other keys is not
        // rejected here.
        @Suppress("UNCHECKED_CAST")
        MapNamespace(this as Map<String, Any?>)
    }
    is List<*> -> EvaluationNamespaceCollectionWrapper(this)
    else -> null
}

fun badType(expression: ExpressionTreeNode, expected: KClass<*>, actual: KClass<*>): Throwable =
    EvaluationError.BadExpressionType(expression, expected.toString(), actual.toString())

private fun operate(node: ExpressionTreeNode.Operation, context: EvaluationContext): Any? {
    // Operands of logical, ordering and arithmetic operators must not be null. A missing value
    // throws MissingValue naming the sub-expression.
    fun operand(expression: ExpressionTreeNode): Any = evaluate(expression, context) ?: throw EvaluationError.MissingValue(expression)
    // Logical operators accept only Booleans. This is unlike evaluateConditional, where null
    // counts as false.
    fun condition(expression: ExpressionTreeNode): Boolean = when (val value = operand(expression)) {
        is Boolean -> value
        else -> throw badType(expression, Boolean::class, value::class)
    }

    return when (node.operator) {
        // The right side is evaluated only when the left side is null. If both are null, the
        // result is null.
        ExpressionOperator.NIL_COALESCE -> evaluate(node.lhs, context) ?: evaluate(node.rhs, context)
        // Both operators short-circuit: a false left side skips the right for AND, and a true left
        // side skips it for OR. Errors in a skipped right side are never raised.
        ExpressionOperator.AND -> condition(node.lhs) && condition(node.rhs)
        ExpressionOperator.OR -> condition(node.lhs) || condition(node.rhs)
        // Equality accepts null on either side, so comparing with a missing value is allowed,
        // unlike with the ordering operators.
        ExpressionOperator.EQUALS -> valuesEqual(evaluate(node.lhs, context), evaluate(node.rhs, context))
        ExpressionOperator.NOT_EQUALS -> !valuesEqual(evaluate(node.lhs, context), evaluate(node.rhs, context))
        // Ordering works only on pairs of numbers, strings or dates; any mixed pair throws.
        ExpressionOperator.LT -> compare(node, operand(node.lhs), operand(node.rhs)) < 0
        ExpressionOperator.LTE -> compare(node, operand(node.lhs), operand(node.rhs)) <= 0
        ExpressionOperator.GT -> compare(node, operand(node.lhs), operand(node.rhs)) > 0
        ExpressionOperator.GTE -> compare(node, operand(node.lhs), operand(node.rhs)) >= 0
        ExpressionOperator.ADDITION -> {
            val lhs = operand(node.lhs)
            val rhs = operand(node.rhs)
            // If either side is a String, the operands are concatenated via toString: "Page " + 2
            // gives "Page 2". Otherwise this is numeric addition.
            if (lhs is String || rhs is String) "$lhs$rhs" else arithmetic(node, lhs, rhs, Int::plus, Double::plus)
        }
        ExpressionOperator.SUBTRACTION -> arithmetic(node, operand(node.lhs), operand(node.rhs), Int::minus, Double::minus)
        ExpressionOperator.MULTIPLICATION -> arithmetic(node, operand(node.lhs), operand(node.rhs), Int::times, Double::times)
        // There is no Int operation, so division always yields a Double: 7 / 2 gives 3.5, not 3.
        // Dividing by zero gives Infinity or NaN rather than throwing.
        ExpressionOperator.DIVISION -> arithmetic(node, operand(node.lhs), operand(node.rhs), null, Double::div)
    }
}

/**
 * Numbers compare by value, so 1 == 1.0; everything else with equals.
 */
private fun valuesEqual(lhs: Any?, rhs: Any?): Boolean =
    if (lhs is Number && rhs is Number) lhs.toDouble() == rhs.toDouble() else lhs == rhs

private fun compare(node: ExpressionTreeNode, lhs: Any, rhs: Any): Int = when {
    lhs is Number && rhs is Number -> lhs.toDouble().compareTo(rhs.toDouble())
    // Strings compare by UTF-16 code units, so "B" < "a" is true.
    lhs is String && rhs is String -> lhs.compareTo(rhs)
    lhs is Date && rhs is Date -> lhs.compareTo(rhs)
    else -> throw badType(node, lhs::class, rhs::class)
}

/**
 * Two Ints stay an Int (except for division); any other pair of numbers gives a Double.
 */
private fun arithmetic(
    node: ExpressionTreeNode,
    lhs: Any,
    rhs: Any,
    intOperation: ((Int, Int) -> Int)?,
    doubleOperation: (Double, Double) -> Double,
): Any {
    // Int results wrap on overflow: 2147483647 + 1 gives -2147483648. Any other pairing, such as
    // an Int with a Long, goes through Double, so 1 + 2L gives 3.0.
    if (intOperation != null && lhs is Int && rhs is Int) {
        return intOperation(lhs, rhs)
    }
    // The error reports the class of the operand that is not a number.
    val left = asDouble(lhs) ?: throw badType(node, Double::class, lhs::class)
    val right = asDouble(rhs) ?: throw badType(node, Double::class, rhs::class)
    return doubleOperation(left, right)
}
