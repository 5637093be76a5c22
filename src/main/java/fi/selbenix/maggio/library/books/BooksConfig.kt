/*
 * Holds the books screen configuration as read by Gson from the app config. Every parameter has a
 * default, so Kotlin generates a no-argument constructor and a missing key leaves that field null.
 * Callers must therefore supply their own fallback for each font, colour and cover size. The cover
 * sizes are typed as Number, so they accept either integers or decimals.
 */
package fi.selbenix.maggio.library.books

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

/**
 * The look of the books screens (app config "books"): fonts of the asset pack and colours.
 */
data class BooksConfig(
    @SerializedName("fonts")
    val fonts: Fonts? = null,
    @SerializedName("tint_color")
    val tintColor: ColorGroup? = null,
    @SerializedName("separator_color")
    val separatorColor: ColorGroup? = null,
    @SerializedName("foreground_color")
    val foregroundColor: ColorGroup? = null,
    @SerializedName("dark_gray_color")
    val darkGrayColor: ColorGroup? = null,
    @SerializedName("background_color")
    val backgroundColor: ColorGroup? = null,
    @SerializedName("detail_view")
    val detailView: DetailView? = null,
) {
    /** The book details screen: blurred cover behind, and the cover size for books without one. */
    data class DetailView(
        @SerializedName("show_blurred_background")
        val showBlurredBackground: Boolean? = null,
        @SerializedName("default_cover_width")
        val defaultCoverWidth: Number? = null,
        @SerializedName("default_cover_height")
        val defaultCoverHeight: Number? = null,
    )

    /**
     * Each entry is a font name string, or null when its key is absent. Any single font can be
     * overridden without setting the others.
     */
    data class Fonts(
        @SerializedName("title")
        val title: String? = null,
        @SerializedName("bold_title")
        val boldTitle: String? = null,
        @SerializedName("semibold_title")
        val semiboldTitle: String? = null,
        @SerializedName("medium_title")
        val mediumTitle: String? = null,
        @SerializedName("body")
        val body: String? = null,
        @SerializedName("secondary")
        val secondary: String? = null,
        @SerializedName("secondary_bold")
        val secondaryBold: String? = null,
    )
}
