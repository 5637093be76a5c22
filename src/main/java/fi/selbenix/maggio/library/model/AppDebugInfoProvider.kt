/*
 * Builds a plain-text diagnostics report about the app, device and user as "key: value" entries
 * separated by blank lines. The constructor reads the display, push token and package details once
 * through the context provider. Callers set signedIn, userToken and accessLevelAnalytics
 * afterwards, and each appInfo call reads them fresh. appInfo threads one string through the
 * private inject steps, each appending entries with addAttribute, so the order of the steps sets
 * the order of lines in the report.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.view.Display

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AnalyticsUtils
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.util.DiskUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

public class AppDebugInfoProvider(
    private val contextProvider: () -> Context,
    private val userAgent: String,
    private val appSetIdentifier: String?,
    private val userProfile: UserProfile,
) {

    /**
     * These mutable fields start as placeholders and are read on every appInfo call, so values set
     * after construction appear in the next report.
     */
    public var signedIn: Boolean = false
    public var versionNumber: String = "unknown"
    public var appName: String = "unknown"
    public var applicationId: String = "unknown"
    public var userToken: String = ""
    public var accessLevelAnalytics: AccessLevelAnalytics? = null
    public val display: Display?
    public val firebaseInstanceId: String
    /**
     * Appends a literal 000 after the milliseconds to give six fractional digits, so 12:30:45.123
     * prints as 12:30:45.123000; init switches this format to UTC.
     */
    private val timestampFormatDefault = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'000'",
        Locale.US,
    )
    /**
     * Keeps the device's default time zone and writes its offset with a colon, such as +02:00, so
     * local time sits beside the UTC timestamp.
     */
    private val timestampFormatRFC3339 = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ",
        Locale.US,
    )

    /**
     * If the package lookup throws NameNotFoundException, the fields from the failing line onward
     * keep "unknown"; applicationId is assigned last, so it also stays "unknown".
     */
    init {
        val context = contextProvider()
        display = AndroidVersionUtils.display(context)
        // A missing push token is reported as "unknown".
        firebaseInstanceId = AndroidVersionUtils.legacyPreferences(context).getString("push_instance_token", "unknown") ?: "unknown"
        try {
            val packageManager = context.packageManager
            if (packageManager != null) {
                versionNumber = AndroidVersionUtils.packageInfo(context).versionName.toString()
                appName = packageManager.getApplicationLabel(AndroidVersionUtils.applicationInfo(context)).toString()
            }
            applicationId = context.packageName
        } catch (e: PackageManager.NameNotFoundException) {
            Log.error("unable to get app info for analytics")
        }
        timestampFormatDefault.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Resulting order: AppSetIdentifier (only when present), Orientation, the two timestamps, then
     * the system, sign-in, external, app and device entries.
     */
    public fun appInfo(): String {
        return injectTimestamp(
            info = injectOrientation(
                injectAppSetInfo(
                    info = ""
                )
            )
        ).let {
            injectSystemInfo(it)
        }.let {
            injectSignedInStatus(it)
        }.let {
            injectExternalAttributes(it)
        }.let {
            injectAppInfo(it)
        }.let {
            injectDeviceInfo(it)
        }
    }

    private fun injectSystemInfo(info: String): String {
        var dataString: String = info
        dataString = addAttribute(dataString, "OSVersion", Build.VERSION.RELEASE)
        dataString = addAttribute(dataString, "IsAndroid", true)
        dataString = addAttribute(dataString, "FirebaseInstanceId", firebaseInstanceId)

        return dataString
    }

    private fun injectAppInfo(info: String): String {
        var dataString: String = info
        dataString = addAttribute(dataString, "AppName", appName)
        dataString = addAttribute(dataString, "Version", versionNumber)
        dataString = addAttribute(dataString, "BundleID", applicationId)
        dataString = addAttribute(dataString, "UserAgent", userAgent)

        return dataString
    }

    private fun injectAppSetInfo(info: String): String {
        // With no identifier the entry is left out rather than written as null.
        return appSetIdentifier?.let {
            addAttribute(
                dataString = info,
                key = "AppSetIdentifier",
                value = it
            )
        } ?: run {
            info
        }
    }

    private fun injectSignedInStatus(info: String): String {
        return addAttribute(
            dataString = info,
            key = "UserIsSignedIn",
            value = signedIn
        )
    }

    private fun injectOrientation(info: String): String {
        // Without a display the orientation is reported as "unknown".
        return addAttribute(
            dataString = info,
            key = "Orientation",
            value = display?.let { AnalyticsUtils.getAnalyticsOrientation(AnalyticsUtils.getOrientationFromResolution(it)) } ?: "unknown",
        )
    }

    private fun injectTimestamp(info: String): String {
        // Both formats use this one Date, so the UTC and local timestamps name the same instant.
        val now = Date()
        var dataString: String = info
        dataString = addAttribute(dataString, "Timestamp", timestampFormatDefault.format(now))
        dataString = addAttribute(dataString, "TimestampLocalTZ", timestampFormatRFC3339.format(now))

        return dataString
    }

    private fun injectExternalAttributes(info: String): String {
        var dataString: String = info
        dataString = addAttribute(dataString, "Push external id", userProfile.externalUserId ?: "none")
        dataString = addAttribute(dataString, "RichieDeviceIdentifier", userToken)
        // The stored auth value is read again on every call, and the jwt entry appears only when a
        // value is stored.
        AndroidVersionUtils.legacyPreferences(contextProvider()).getString("fi.selbenix.maggio.library.UserProfile.AUTH", null)?.let {
            dataString = addAttribute(dataString, "jwt", it)
        }
        // AccessLevel is written only after a caller has set accessLevelAnalytics.
        accessLevelAnalytics?.let {
            dataString = addAttribute(dataString, "AccessLevel", it.accessLevel().analyticsValue)
        }
        return dataString
    }

    private fun injectDeviceInfo(info: String): String {
        var dataString: String = info
        // The resolution comes from the system display metrics as width x height, for example
        // 1080x2400.
        dataString = addAttribute(
            dataString,
            "SCREEN_RESOLUTION",
            "${Resources.getSystem().displayMetrics.widthPixels}x${Resources.getSystem().displayMetrics.heightPixels}"
        )

        dataString = addAttribute(dataString, "DISK_TOTAL_MB", DiskUtils.totalSpace())
        dataString = addAttribute(dataString, "DISK_FREE_MB", DiskUtils.freeSpace())
        dataString = addAttribute(dataString, "DISK_USED_MB", DiskUtils.usedSpace())

        return dataString
    }

    /**
     * Each entry ends with two newlines, so entries are split by a blank line; key IsAndroid with
     * value true adds "IsAndroid: true" and a blank line, and a null value prints as the text
     * null.
     */
    private fun addAttribute(dataString: String, key: String, value: Any?): String {
        var dataString: String = dataString
        dataString += "$key: $value\n\n"
        return dataString
    }
}
