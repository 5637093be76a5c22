/*
 * Converts spec colour variants and ColorGroup values into a pair of colour ints, one for light
 * mode and one for dark mode. Also maps parsed gradient kinds to display gradient types.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Color
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ParsedGradient

enum class ColorMode {
    LIGHT,
    DARK,
}

/**
 * Colour ints for light and dark mode.
 */
data class DisplayColorVariants(val light: Int, val dark: Int) {
    /**
     * Only DARK picks the dark value; LIGHT picks light.
     */
    fun color(colorMode: ColorMode): Int = if (colorMode == ColorMode.DARK) dark else light

    /**
     * The arguments are named, so dark maps to dark and light to light, whatever order ColorGroup
     * declares them in.
     */
    fun toColorGroup(): ColorGroup = ColorGroup(dark = dark, light = light)

    companion object {
        // Transparent in both modes. It is the fallback that fromColorGroup returns for a null
        // group.
        val clear = single(Color.TRANSPARENT)

        fun single(color: Int) = DisplayColorVariants(color, color)

        // Converts the light and dark variants separately, each with asColorInt.
        fun specColors(variants: ColorVariants) = DisplayColorVariants(variants.light.asColorInt, variants.dark.asColorInt)

        /**
         * No colour group gives clear.
         */
        fun fromColorGroup(colorGroup: ColorGroup?): DisplayColorVariants =
            colorGroup?.let { DisplayColorVariants(it.light, it.dark) } ?: clear
    }
}

enum class DisplayGradientType {
    LINEAR,
    RADIAL;

    companion object {
        /**
         * The when is exhaustive, so adding a new Kind forces a change here.
         */
        fun fromGradientKind(kind: ParsedGradient.Kind): DisplayGradientType = when (kind) {
            ParsedGradient.Kind.LINEAR -> LINEAR
            ParsedGradient.Kind.RADIAL -> RADIAL
        }
    }
}
