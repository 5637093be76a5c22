package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * A colour with its components stored as
 * floating point values in the range `[0.0, 1.0]`.
 */
data class Color(
    @SerializedName("r")
    val red: Double,

    @SerializedName("g")
    val green: Double,

    @SerializedName("b")
    val blue: Double,

    @SerializedName("a")
    val alpha: Double,
) {
    /**
     * The float argb takes alpha first; e.g. a=1, r=1, g=b=0 gives 0xFFFF0000.
     */
    val asColorInt: Int
        get() = android.graphics.Color.argb(alpha.toFloat(), red.toFloat(), green.toFloat(), blue.toFloat())
}
