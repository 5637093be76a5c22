package fi.selbenix.common.utils

import android.content.res.ColorStateList
import android.util.StateSet
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

/**
 * ColorStateList uses the first spec that matches the current state, so add order matters. Add the
 * wildcard entry last or it hides every later state.
 */
class ColorStateListBuilder {

    private val states = mutableListOf<Pair<IntArray, Int>>()

    fun addState(@AttrRes stateAttr: Int? = null, @ColorInt color: Int) {
        // A null attribute becomes the wildcard, which matches any state.
        val state = stateAttr?.let { intArrayOf(it) } ?: StateSet.WILD_CARD
        states.add(state to color)
    }

    fun build(): ColorStateList {
        val stateSpecs = states.map { it.first }.toTypedArray()
        val colors = states.map { it.second }.toIntArray()
        return ColorStateList(stateSpecs, colors)
    }

    companion object {
        fun build(block: ColorStateListBuilder.() -> Unit): ColorStateList =
            ColorStateListBuilder().apply(block).build()
    }
}
