package fi.selbenix.maggio.library.util

import com.google.gson.annotations.SerializedName

/**
 * A text with a count: [zero], [one] or [other] form, where %d stands for the count.
 */
data class PluralFormatString(
    @SerializedName("zero")
    val zero: String? = null,
    @SerializedName("one")
    val one: String? = null,
    @SerializedName("other")
    val other: String = "",
) {
    fun formattedForCount(count: Int): String {
        val format = when (count) {
            0 -> zero ?: other
            1 -> one ?: other
            else -> other
        }
        return format.replace("%d", count.toString())
    }
}
