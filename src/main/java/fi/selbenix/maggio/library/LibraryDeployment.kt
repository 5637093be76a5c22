package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.RAssert
import fi.selbenix.maggio.library.standalone.R

/**
 * Settings that differ per deployment of the app.
 */
object LibraryDeployment {
    /**
     * The Sentry DSN of this deployment; empty turns crash reporting off.
     */
    @JvmStatic
    fun getSentryId(context: Context): String = context.getString(R.string.m_sentry_dsn)

    /**
     * Assertion failures throw in alpha builds and are only logged otherwise.
     */
    @JvmStatic
    fun setAssertDebugMode() {
        RAssert.hardAssertionsEnabled = AlphaBuildSettings.isAlphaBuild()
    }
}
