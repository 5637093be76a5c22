package fi.selbenix.common

import android.content.Context
import android.os.Build

object UserAgent {
    /**
     * "<package>/<version> (Linux; Android <release>; <model>)", or null when the app's package
     * information cannot be read.
     */
    @JvmStatic
    fun getUserAgent(context: Context): String? = try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        "${context.packageName}/${packageInfo.versionName} " +
            "(Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    } catch (e: Exception) {
        Log.warn("Could not make a user agent: $e")
        null
    }

}
