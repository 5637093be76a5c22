package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * Points are in unit coordinates of the frame, (0, 0) top left and (1, 1) bottom right. Each stop's
 * colour is a namespace path.
 */
data class ParsedGradient(
    val colors: List<Stop>,
    val startPoint: Point,
    val endPoint: Point,
    val kind: Kind,
) {
    data class Stop(val color: List<String>, val position: Double)

    data class Point(val x: Double, val y: Double)

    enum class Kind {
        @SerializedName("linear")
        LINEAR,

        @SerializedName("radial")
        RADIAL,
    }
}
