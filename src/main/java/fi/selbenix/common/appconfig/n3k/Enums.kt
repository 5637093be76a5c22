/*
 * Enums of the layout spec; Gson maps each JSON string to its constant through SerializedName.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * parsedPadding in GsonSetup uses PT for a padding given as a bare number.
 */
enum class SizeUnit {
    @SerializedName("pt")
    PT,

    @SerializedName("px")
    PX,

    @SerializedName("sp")
    SP,
}

enum class ChildLayout {
    @SerializedName("linearVertical")
    LINEAR_VERTICAL,

    @SerializedName("flowHorizontal")
    FLOW_HORIZONTAL,
}

enum class FlowAlignment {
    @SerializedName("leading")
    LEADING,

    @SerializedName("center")
    CENTER,

    @SerializedName("trailing")
    TRAILING,
}

enum class FloatSide {
    @SerializedName("left")
    LEFT,

    @SerializedName("right")
    RIGHT,
}

/**
 * Without SerializedName, Gson matches these constants by their names as written: LEFT, CENTER,
 * RIGHT.
 */
enum class TextSide {
    LEFT,
    CENTER,
    RIGHT,
}
