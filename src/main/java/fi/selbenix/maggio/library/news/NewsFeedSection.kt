/*
 * Section data parsed from a feed's "section" JSON.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

/**
 * The feed's "section": its name and background colour (hex without '#', light and dark).
 */
data class NewsFeedSection(
    @SerializedName("name")
    val name: String?,
    @SerializedName("background_color")
    val backgroundColorString: String? = null,
    @SerializedName("background_color_dark")
    val backgroundColorDarkString: String? = null,
) {
    val backgroundColor: ColorGroup?
        get() {
            // With no light colour, or one that does not parse, the result is null even if a dark
            // colour is set.
            val light = parseHexColor(backgroundColorString) ?: return null
            // Dark falls back to light: "FF0000" alone gives red for both.
            return ColorGroup(dark = parseHexColor(backgroundColorDarkString) ?: light, light = light)
        }

    private fun parseHexColor(value: String?): Int? = value?.let {
        try {
            // The stored strings have no '#'; parseColor throws IllegalArgumentException on bad
            // input, which is turned into null.
            android.graphics.Color.parseColor("#$it")
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
