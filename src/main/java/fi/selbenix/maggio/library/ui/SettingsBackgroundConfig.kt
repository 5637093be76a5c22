/*
 * Holds radius, fill color, stroke width and stroke color as one value.
 */
package fi.selbenix.maggio.library.ui

import androidx.annotation.ColorInt

data class SettingsBackgroundConfig(val radius: Float, @ColorInt val color: Int, val strokeWidth: Float, @ColorInt val strokeColor: Int)
