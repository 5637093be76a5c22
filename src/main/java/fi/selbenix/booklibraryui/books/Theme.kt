/*
 * Bundles the reader's colour set under a string identifier. The companion builds four fixed
 * themes (white, sepia, dark, black) from ColorProvider values. themes lists them,
 * getThemeWithIdentifier looks one up by its identifier, and getDefaultTheme picks one from the
 * system dark-mode setting. Every factory call returns a new instance.
 */
package fi.selbenix.booklibraryui.books

import android.content.Context

import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.common.utils.isDarkModeEnabled

/**
 * A data class, so two themes are equal when their identifier and all eight colour ints match, not
 * only when they are the same object.
 */
data class Theme(
    val identifier: String,
    val textColor: Int,
    val pageColor: Int,
    val inactiveColor: Int,
    val auxiliaryViewBackgroundColor: Int,
    val buttonBorderColor: Int,
    val selectedButtonBorderColor: Int,
    val controlTintColor: Int,
    val tocEntryTitleColor: Int,
) {
    companion object {
        /**
         * JvmStatic exposes these companion members to Java callers as static members of Theme.
         */
        @JvmStatic
        fun black() = Theme(
            identifier = "black",
            textColor = ColorProvider.readerThemeBlackTextColor,
            pageColor = ColorProvider.readerThemeBlackPageColor,
            inactiveColor = ColorProvider.readerThemeBlackInactiveColor,
            auxiliaryViewBackgroundColor = ColorProvider.readerThemeBlackAuxiliaryViewBackgroundColor,
            buttonBorderColor = ColorProvider.readerThemeBlackButtonBorderColor,
            selectedButtonBorderColor = ColorProvider.readerThemeBlackSelectedButtonBorderColor,
            controlTintColor = ColorProvider.readerThemeBlackControlTintColor,
            tocEntryTitleColor = ColorProvider.readerThemeBlackTocEntryTitleColor,
        )

        @JvmStatic
        fun dark() = Theme(
            identifier = "dark",
            textColor = ColorProvider.readerThemeDarkTextColor,
            pageColor = ColorProvider.readerThemeDarkPageColor,
            inactiveColor = ColorProvider.readerThemeDarkInactiveColor,
            auxiliaryViewBackgroundColor = ColorProvider.readerThemeDarkAuxiliaryViewBackgroundColor,
            buttonBorderColor = ColorProvider.readerThemeDarkButtonBorderColor,
            selectedButtonBorderColor = ColorProvider.readerThemeDarkSelectedButtonBorderColor,
            controlTintColor = ColorProvider.readerThemeDarkControlTintColor,
            tocEntryTitleColor = ColorProvider.readerThemeDarkTocEntryTitleColor,
        )

        @JvmStatic
        fun getDefaultTheme(context: Context): Theme {
            // In dark mode the default is black, not dark, and otherwise it is white, so sepia and
            // dark are only reached by explicit choice or lookup.
            return if (isDarkModeEnabled(context)) {
                black()
            } else {
                white()
            }
        }

        /**
         * Returns null when no identifier matches, for example an unknown stored string; the match
         * is exact and case-sensitive.
         */
        @JvmStatic
        fun getThemeWithIdentifier(identifier: String) = themes.find { it.identifier == identifier }

        /**
         * The getter rebuilds the array on every access, so each lookup creates four new themes.
         * The order is white, sepia, dark, black.
         */
        @JvmStatic
        val themes: Array<Theme>
            get() = arrayOf(white(), sepia(), dark(), black())

        @JvmStatic
        fun sepia() = Theme(
            identifier = "sepia",
            textColor = ColorProvider.readerThemeSepiaTextColor,
            pageColor = ColorProvider.readerThemeSepiaPageColor,
            inactiveColor = ColorProvider.readerThemeSepiaInactiveColor,
            auxiliaryViewBackgroundColor = ColorProvider.readerThemeSepiaAuxiliaryViewBackgroundColor,
            buttonBorderColor = ColorProvider.readerThemeSepiaButtonBorderColor,
            selectedButtonBorderColor = ColorProvider.readerThemeSepiaSelectedButtonBorderColor,
            controlTintColor = ColorProvider.readerThemeSepiaControlTintColor,
            tocEntryTitleColor = ColorProvider.readerThemeSepiaTocEntryTitleColor,
        )

        @JvmStatic
        fun white() = Theme(
            identifier = "white",
            textColor = ColorProvider.readerThemeWhiteTextColor,
            pageColor = ColorProvider.readerThemeWhitePageColor,
            inactiveColor = ColorProvider.readerThemeWhiteInactiveColor,
            auxiliaryViewBackgroundColor = ColorProvider.readerThemeWhiteAuxiliaryViewBackgroundColor,
            buttonBorderColor = ColorProvider.readerThemeWhiteButtonBorderColor,
            selectedButtonBorderColor = ColorProvider.readerThemeWhiteSelectedButtonBorderColor,
            controlTintColor = ColorProvider.readerThemeWhiteControlTintColor,
            tocEntryTitleColor = ColorProvider.readerThemeWhiteTocEntryTitleColor,
        )
    }
}
