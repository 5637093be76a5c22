package fi.selbenix.common.appconfig.n3k

/**
 * Light and dark mode colours. JSON: `{"light": {r,g,b,a}, "dark": {r,g,b,a}}` or one colour for
 * both.
 */
data class ColorVariants(
    val light: Color,
    val dark: Color,
) {
    companion object {
        fun single(color: Color): ColorVariants = ColorVariants(color, color)
    }
}
