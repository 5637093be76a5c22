package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.TappableNode
import fi.selbenix.common.unsafeCast
import java.util.Calendar
import java.util.Date

/**
 * When both are given, tapTargets wins and tapTarget is ignored.
 */
private fun collectTargets(node: TappableNode): List<ExpressionTreeNode> {
    if (node.tapTarget != null && node.tapTargets != null) {
        Log.warn("Node $node has both tapTarget and tapTargets specified")
    }
    return node.tapTargets ?: (node.tapTarget?.let { listOf(it) } ?: emptyList())
}

/**
 * A missing includeIf means the node is always included.
 */
private fun evaluateIncludeIf(node: ExpressionTreeNode?, log: StylingLog, context: EvaluationContext): Boolean =
    if (node == null) {
        true
    } else {
        try {
            evaluateConditional(node, context)
        } catch (e: Exception) {
            log.warn("Error evaluating includeIf", e, mapOf("conditional" to node))
            // The error is logged and the node is treated as excluded.
            false
        }
    }

/**
 * Uses the default time zone. Milliseconds are not checked.
 */
private fun isDateOnly(date: Date): Boolean {
    val instance = Calendar.getInstance()
    instance.setTime(date)
    val hour = instance.get(Calendar.HOUR_OF_DAY)
    val minute = instance.get(Calendar.MINUTE)
    val second = instance.get(Calendar.SECOND)
    return hour == 0 && minute == 0 && second == 0
}

/**
 * fn runs only when "self" holds a mutable map, and it changes that map in place.
 */
private fun <NS> modifySelf(ns: NS, fn: (MutableMap<String, Any?>) -> Unit) where NS : EvaluationNamespaceWritable {
    val maybeSelf = ns.get("self")
    if (maybeSelf !is MutableMap<*, *>) {
        // `self` is not a mutable map, so there is nothing to modify.
        return
    }
    fn(maybeSelf.unsafeCast())
}
