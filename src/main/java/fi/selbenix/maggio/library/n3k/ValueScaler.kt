/*
 * Converts sizes given in PT, PX or SP into points and converts points into pixels. PT stays
 * unchanged, PX is divided by screenScale, and SP is multiplied by textScale. For example, with
 * screenScale 2, 30 px becomes 15 pt and 15 pt becomes 30 px.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.SizeUnit

data class ValueScaler(
    val screenScale: Double,
    val textScale: Double
) {

    fun scale(valueUnit: ValueUnit): Double {
        return scale(value = valueUnit.value, unit = valueUnit.unit)
    }

    /**
     * The when covers every SizeUnit, so adding a unit requires a new branch here.
     */
    fun scale(value: Double, unit: SizeUnit): Double {
        return when (unit) {
            SizeUnit.PT -> value
            SizeUnit.PX -> scalePixels(value)
            SizeUnit.SP -> scaleSP(value)
        }
    }


    /**
     * Can be used to convert pt to pixels.
     */
    fun dpToPixels(value: Double): Double {
        return value * screenScale
    }

    /**
     * px to pt
     */
    fun scalePixels(value: Double): Double {
        // With a screenScale of zero, this double division yields infinity or NaN rather than
        // throwing.
        return value / screenScale
    }

    fun scaleSP(value: Double): Double {
        return value * textScale
    }

    /**
     * Computes the same result as dpToPixels and ignores textScale.
     */
    fun scaleTextSizeToPixels(sizeInPt: Double): Double {
        val scale = screenScale
        return sizeInPt * scale
    }
}
