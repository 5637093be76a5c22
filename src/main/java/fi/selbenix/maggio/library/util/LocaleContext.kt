/*
 * Wraps a Context so that strings and resources resolve in a chosen locale, and reports which
 * locale applies.
 */
package fi.selbenix.maggio.library.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import fi.selbenix.common.Log
import java.util.Locale

@SuppressLint("AppBundleLocaleChanges")
class LocaleContext(
    context: Context,
    locale: Locale?,
) {
    private val context: Context
    val locale: Locale

    val resources: Resources
        get() = context.resources

    fun getString(id: Int): String = context.getString(id)
    fun getString(id: Int, vararg formatArgs: Any): String = context.getString(id, *formatArgs)

    init {
        if (locale != null) {
            val configuration = Configuration()
            configuration.setLocale(locale)
            // This derives a new context whose resources use the locale, and the passed context is
            // left as it was.
            this.context = context.createConfigurationContext(configuration)
            this.locale = locale
        } else {
            Log.debug("Operating system too old or no locale given, using Context that was used for configuration.")
            this.context = context
            // Here the locale reported is ROOT, while strings still follow the given context's own
            // configuration.
            this.locale = Locale.ROOT
        }
    }
}
