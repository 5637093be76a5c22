/*
 * Two kinds of per-index layout adjustment, keyed by an item's original index.
 */
package fi.selbenix.maggio.library.n3k

sealed class StylingLayoutModifier {
    data class OmitPlaceholder(val originalIndex: Int) : StylingLayoutModifier()
    data class ForceHeight(val originalIndex: Int, val height: Double) : StylingLayoutModifier()
}
