package fi.selbenix.common.utils

import android.content.Context
import android.content.res.Configuration

typealias SystemDarkMode = Boolean

/**
 * Returns whether the current OS theme/appearance is set to dark mode or not.
 */
fun isDarkModeEnabled(context: Context): SystemDarkMode {
    // Missing resources or configuration give null here, which never equals UI_MODE_NIGHT_YES, so
    // the result is false.
    val nightModeFlags = context.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
    return nightModeFlags == Configuration.UI_MODE_NIGHT_YES
}
