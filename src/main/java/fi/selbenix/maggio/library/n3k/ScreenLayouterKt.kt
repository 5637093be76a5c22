/*
 * Helpers that ScreenLayouter uses to evaluate columns, round to the display scale and test layout
 * conditionals. The column and conditional helpers turn evaluation failures into a logged warning
 * and a fallback.
 */
@file:JvmName("ScreenLayouterKt")

package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ScreenLayout
import kotlin.math.ceil

internal const val MAX_COLUMNS = 2

internal fun ScreenLayout.makeColumns(log: StylingLog, context: EvaluationContext): Columns? {
    val columns = content.columns ?: return null

    // A column value that evaluates to null counts as 0.0.
    val evaluateColumnValue = { expr: ExpressionTreeNode ->
        expr.evaluate(context)?.forceAsDouble() ?: 0.0
    }

    try {
        val width = evaluateColumnValue(columns.width)
        val separator = evaluateColumnValue(columns.separator)
        val sides = evaluateColumnValue(columns.sides)
        return Columns(width = width, separator = separator, sides = sides)
    } catch (e: Throwable) {
        log.warn("Failed to evaluate columns for screen layout", e, mapOf("screenLayout.content" to content))
        return null
    }
}

/**
 * Returns a function that rounds away from zero to the next multiple of 1/scale, keeping the sign.
 * With scale 2, 0.3 becomes 0.5 and -0.3 becomes -0.5. A scale of zero fails the require.
 */
internal fun Double.makeRound(): (Double) -> Double {
    require(this != 0.0)
    val invertedSelf = 1 / this
    return { value: Double ->
        val absf: Double = if (value > 0) 1.0 else -1.0
        ceil(value * absf / invertedSelf) * invertedSelf * absf
    }
}

internal fun evaluateConditional(
    node: ExpressionTreeNode,
    functionEnvironment: FunctionEnvironment,
    viewInfo: ViewInfo,
    log: StylingLog,
    contextProvider: (EvaluationNamespace) -> EvaluationContext,
): Boolean {
    val namespaceMap: MutableMap<String, Any> = mutableMapOf("self" to mapOf("view" to viewInfo))
    namespaceMap += makeStandardFunctionsMap(functionEnvironment)
    val context = contextProvider(MapNamespace(namespaceMap))
    // A failing conditional is logged and counts as false, so that layout is skipped.
    return try {
        node.evaluateConditional(context)
    } catch (e: Throwable) {
        log.warn("Error evaluating screen layout conditional", e)
        false
    }
}
