package fi.selbenix.common.analytics

import android.content.Context
import android.graphics.Point
import android.view.Display
import androidx.core.content.edit
import android.preference.PreferenceManager
import fi.selbenix.common.Orientation

object AnalyticsUtils {
    /** The IAB TCF v2 key under which ad and analytics SDKs look for the consent string. */
    private const val IAB_TC_STRING_KEY = "IABTCF_TCString"

    @JvmStatic
    fun getAnalyticsOrientation(orientation: Orientation): String = when (orientation) {
        Orientation.PORTRAIT -> "portrait"
        Orientation.LANDSCAPE -> "landscape"
        Orientation.INVALID -> "unknown"
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun getOrientationFromResolution(display: Display): Orientation {
        val size = Point()
        display.getRealSize(size)
        return when {
            size.x <= 0 || size.y <= 0 -> Orientation.INVALID
            size.x > size.y -> Orientation.LANDSCAPE
            else -> Orientation.PORTRAIT
        }
    }

    /** Stores the IAB consent string in the default preferences; null removes it. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun setIabConsentString(context: Context, consentString: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit {
            if (consentString == null) remove(IAB_TC_STRING_KEY) else putString(IAB_TC_STRING_KEY, consentString)
        }
    }
}
