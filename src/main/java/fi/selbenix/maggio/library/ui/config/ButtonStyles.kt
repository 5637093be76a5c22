/*
 * Applies configured looks to buttons. The Button extension turns an app-config
 * ButtonDisplayConfig into a typeface, theme-resolved colours and a rounded, bordered background.
 * It then passes them to the plain configureButtonStyle, which sets each property on the button.
 * The data classes are Gson models whose JSON keys come from their SerializedName annotations.
 */
package fi.selbenix.maggio.library.ui.config

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.Button
import android.widget.TextView
import fi.selbenix.maggio.library.assetpacks.typeface as assetTypeface
import fi.selbenix.maggio.library.ui.ButtonUiConfig
import fi.selbenix.maggio.library.ui.createRoundBorderBackground

fun configureButtonStyle(
    button: Button,
    typeface: Typeface,
    size: Float,
    textColor: ColorStateList,
    background: Drawable,
    allCaps: Boolean,
) {
    button.typeface = typeface
    // The size is taken in sp, so it scales with the user's font-size setting.
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    button.setTextColor(textColor)
    button.background = background
    button.isAllCaps = allCaps
}

/**
 * The look of the app config's button display config.
 */
fun Button.configureButtonStyle(config: ButtonDisplayConfig) {
    val context = context
    // Each colour group is resolved for the current theme through the button's context. The corner
    // radius and the stroke width come from dimension resources, in pixels.
    configureButtonStyle(
        this,
        assetTypeface(config.font.name),
        config.font.size,
        ColorStateList.valueOf(config.textColor.colorForCurrentTheme(context)),
        createRoundBorderBackground(
            resources.getDimension(fi.selbenix.maggio.library.standalone.R.dimen.m_button_corner_radius),
            config.backgroundColor.colorForCurrentTheme(context),
            resources.getDimension(fi.selbenix.maggio.library.standalone.R.dimen.m_button_stroke_width),
            config.borderColor.colorForCurrentTheme(context),
        ),
        config.allCaps,
    )
}

/**
 * A text button gets the font and text colour of the button look, without its background.
 */
fun configureTextButtonStyle(textView: TextView, config: ButtonUiConfig) {
    textView.typeface = config.font.typeface
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.font.size)
    textView.setTextColor(config.textColor)
    textView.isAllCaps = config.isAllCaps
}

/**
 * The look of the editions screens (app config "library_editions_display_config").
 */
data class LibraryEditionsDisplayConfig(
    @com.google.gson.annotations.SerializedName("latest_issue")
    val latestIssue: LatestIssue,
) {
    /**
     * Holds the button look of the latest-issue view, read from the default_button key.
     */
    data class LatestIssue(
        @com.google.gson.annotations.SerializedName("default_button")
        val defaultButton: ButtonDisplayConfig,
    )
}

/**
 * The header of the editorial products of a springboard (tab config "springboard_config").
 */
data class SpringboardEditorialProductsConfig(
    @com.google.gson.annotations.SerializedName("title")
    val title: String? = null,
)
