/*
 * Holds an immutable list of layout modifiers and answers per-index queries over it. New instances
 * come from adding, which appends to a copy, so earlier lists stay as they were; lookups scan the
 * whole list each time.
 */
package fi.selbenix.maggio.library.n3k

data class StylingLayoutModifiers(val modifiers: List<StylingLayoutModifier>) {

    fun adding(modifiers: List<StylingLayoutModifier>): StylingLayoutModifiers {
        // Order is kept, with the existing modifiers first and then the new ones, which matters
        // for forcedHeight.
        return StylingLayoutModifiers(this.modifiers + modifiers)
    }

    /** If an index is scheduled for a forced height, returns the given height */
    fun forcedHeight(index: Int): Double? {
        // With several ForceHeight entries for one index, the earliest in the list wins; other
        // modifier kinds never match.
        return modifiers
            .firstOrNull { modifier ->
                when (modifier) {
                    is StylingLayoutModifier.ForceHeight -> modifier.originalIndex == index
                    else -> false
                }
            }
            ?.let { modifier ->
                when (modifier) {
                    is StylingLayoutModifier.ForceHeight -> modifier.height
                    else -> null
                }
            }
    }

    val containsForceHeight: Boolean
        get() {
            return modifiers.any { modifier ->
                when (modifier) {
                    is StylingLayoutModifier.ForceHeight -> true
                    else -> false
                }
            }
        }

    val containsOmitPlaceholder: Boolean
        get() {
            return modifiers.any { modifier ->
                when (modifier) {
                    is StylingLayoutModifier.OmitPlaceholder -> true
                    else -> false
                }
            }
        }

    /**
     * True when any OmitPlaceholder entry targets this index; an empty list gives false.
     */
    fun shouldOmitPlaceholder(index: Int): Boolean = modifiers.any { modifier ->
        when (modifier) {
            is StylingLayoutModifier.OmitPlaceholder -> {
                modifier.originalIndex == index
            }
            else -> false
        }
    }

    companion object {
        val empty = StylingLayoutModifiers(listOf())
    }
}
