package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.SizeUnit

/**
 * The action of a tap target; runs only when the item is tapped.
 */
class TapAction(val closure: () -> Unit)

/**
 * A tap target that swallows the tap without doing anything.
 */
object IgnoreTap

/**
 * Where a sticky item stays while the list scrolls.
 */
data class Sticky(val slot: Slot, val reserveSpace: Boolean) {
    enum class Slot {
        TOP,
        BOTTOM,
    }
}

data class ValueUnit(val value: Double, val unit: SizeUnit)
