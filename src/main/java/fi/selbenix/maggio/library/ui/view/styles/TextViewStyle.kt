package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Typeface
import fi.selbenix.common.appconfig.ColorGroup

/**
 * The look of a text: colour, typeface and size in sp.
 */
data class TextViewStyle(
    val color: ColorGroup,
    val typeface: Typeface,
    val textSizeSP: Float,
)
