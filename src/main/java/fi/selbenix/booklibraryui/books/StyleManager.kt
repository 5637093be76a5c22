package fi.selbenix.booklibraryui.books

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** The reader's font size (in points) and theme, kept in [preferences]. */
class StyleManager(private val preferences: SharedPreferences, private val context: Context) {
    var fontSize: Int
        get() = preferences.getInt(KEY_FONT_SIZE, BookLayoutSpec.DEFAULT_FONT_SIZE)
        set(value) = preferences.edit { putInt(KEY_FONT_SIZE, value) }

    /** The chosen theme; the default theme when none is chosen or the chosen one is unknown. */
    var theme: Theme
        get() = preferences.getString(KEY_THEME, null)?.let { Theme.getThemeWithIdentifier(it) }
            ?: Theme.getDefaultTheme(context)
        set(value) = preferences.edit { putString(KEY_THEME, value.identifier) }

    private companion object {
        const val KEY_FONT_SIZE = "fontSize"
        const val KEY_THEME = "theme"
    }
}
