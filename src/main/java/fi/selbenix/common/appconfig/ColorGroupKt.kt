/*
 * Turns hex color strings from config into '#'-prefixed strings, moving the alpha of 8-digit
 * values to the front.
 */
@file:JvmName("ColorGroupKt")

package fi.selbenix.common.appconfig

import com.google.gson.JsonObject
import fi.selbenix.common.Log

/**
 * For example, "11223380" becomes "#80112233". Lengths other than 6 or 8 are logged and give
 * "#000000".
 */
fun getColorString(colorString: String): String {
    val length = colorString.length
    return when (length) {
        6 -> "#$colorString"
        8 -> { // RRGGBBAA is reordered to AARRGGBB
            val alpha = colorString.subSequence(length - 2, length)
            val color = colorString.subSequence(0, length - 2)
            "#$alpha$color"
        }
        else -> {
            Log.warn("color not supported = $colorString")
            "#000000"
        }
    }
}

fun getColorString(key: String, jsonObject: JsonObject): String = getColorString(jsonObject.get(key).asString)
