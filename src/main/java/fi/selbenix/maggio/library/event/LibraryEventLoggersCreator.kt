/*
 * Builds the application-wide list of event loggers in a fixed order: an HTTP logger first, then
 * classes named in the default and additional string-array resources, then loggers for each key in
 * the configuration's external map. Resource-listed classes are created by reflection through
 * initializeEventLogger, and the plug-in loggers through createOptionalLogger, so a missing class
 * becomes a caught exception that is logged while the remaining loggers are still built. Every
 * logger has onCreate called before it is added. createLoggers is the entry point;
 * createActivityLoggersCreator only passes its arguments to the ActivityLoggersCreator
 * constructor.
 */
@file:JvmName("LibraryEventLoggersCreator")

package fi.selbenix.maggio.library.event

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.ExternalValueProvider
import fi.selbenix.common.analytics.ExternalValueProviderImpl
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.standalone.R
import java.util.ArrayList
import kotlin.Triple

private fun addAdditionalLoggers(
    context: Context,
    loggers: MutableList<LibraryEventLogger>
) {
    addLoggers(context, loggers, R.array.m_config_additional_event_loggers)
}

private fun addDefaultLoggers(
    context: Context,
    loggers: MutableList<LibraryEventLogger>
) {
    addLoggers(context, loggers, R.array.m_config_default_event_loggers)
}

/**
 * Creates a logger of a plug-in module that this build may leave out, through its companion's
 * create function.
 */
private fun createOptionalLogger(className: String, vararg arguments: Any?): LibraryEventLogger? {
    // The plug-in is a Kotlin class whose companion object sits in a static field named Companion,
    // so get(null) reads it without an instance. Class.forName throws when the class is not in the
    // build, and the callers catch that.
    val companion = Class.forName(className).getField("Companion").get(null)
    // Picks the first create method whose parameter count equals the number of arguments given,
    // without comparing types; if none matches, first throws NoSuchElementException. For example,
    // the parsely branch passes two arguments and the userreport branch three.
    val create = companion.javaClass.methods.first { it.name == "create" && it.parameterCount == arguments.size }
    return create.invoke(companion, *arguments) as LibraryEventLogger?
}

private fun addExternalLoggers(
    context: Context,
    loggers: MutableList<LibraryEventLogger>,
    configuration: HttpAnalyticsConfiguration?,
    privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?
) {
    // No configuration or no external section means no external loggers are added; keys that match
    // none of the when branches are skipped.
    val externalConfigurations = configuration?.external ?: return

    externalConfigurations.keys.forEach { external ->
        when (external) {
            "firebase" -> {
                try {
                    // Each external logger is built only when its Dependencies flag is set;
                    // otherwise its key is ignored without any log.
                    if (Dependencies.INSTANCE.hasFirebaseAnalytics) {
                        FirebaseAnalyticsEventLogger
                            .create(
                                context,
                                configuration,
                                privacyPolicyConsentProvider()
                            )
                            .apply { onCreate(context) }
                            .let { loggers.add(it) }
                    }
                } catch (exception: Exception) {
                    Log.error("Unable to create FirebaseAnalyticsEventLogger: ${exception.localizedMessage}")
                }
            }

            "parsely" -> {
                try {
                    if (Dependencies.INSTANCE.hasParsely) {
                        // A null result from create is logged as an error here, while the
                        // userreport branch below skips a null result without logging.
                        createOptionalLogger(
                                "fi.selbenix.parsely.ParselyEventLogger",
                                context,
                                configuration
                            )
                            ?.also { it.onCreate(context) }
                            ?.let { loggers.add(it) }
                            ?: Log.error("ParselyEventLogger.create couldn't create an instance")
                    }
                } catch (exception: Exception) {
                    Log.error("Unable to create ParselyEventLogger: ${exception.localizedMessage}")
                }
            }

            "userreport" -> {
                try {
                    if (Dependencies.INSTANCE.hasUserReportAnalytics) {
                        createOptionalLogger(
                                "fi.selbenix.userreportanalytics.UserReportAnalyticsEventLogger",
                                context,
                                configuration,
                                privacyPolicyConsentProvider()
                            )
                            ?.also { it.onCreate(context) }
                            ?.let { loggers.add(it) }
                    }
                } catch (exception: Exception) {
                    Log.error("Unable to create UserReportAnalyticsEventLogger: ${exception.localizedMessage}")
                }
            }
        }
    }
}

private fun addLoggers(
    context: Context,
    loggers: MutableList<LibraryEventLogger>,
    configuration: Int
) {
    // Each resource entry is a fully qualified class name. A failure on one entry is logged and
    // the loop goes on to the next, so the loggers keep the order of the array.
    context.resources.getStringArray(configuration).forEach {
        try {
            val eventLoggerClass = Class.forName(it)
            initializeEventLogger(context, eventLoggerClass)
                ?.also { eventLogger ->
                    loggers.add(eventLogger)
                }
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }
}

fun createActivityLoggersCreator(
    configuration: HttpAnalyticsConfiguration?,
    privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?
): ActivityLoggersCreator =
    ActivityLoggersCreator(configuration, privacyPolicyConsentProvider)

private fun createHttpEventLogger(
    context: Context,
    appSetInfo: AppSetInfo?,
    configuration: HttpAnalyticsConfiguration?,
    urlDownloadQueue: IUrlDownloadQueue,
    userAgent: String,
    privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
    appInstallIdentifier: AppInstallIdentifier,
    objectStorage: SharedStateStorage
): HttpEventLogger {
    // Reads the stored push token from legacy shared preferences, falling back to the literal
    // unknown when none is stored.
    val pushInstanceToken = AndroidVersionUtils
        .legacyPreferences(context)
        .getString("push_instance_token", "unknown")

    // The consent provider is wrapped in a new lambda, so consent is looked up each time the value
    // provider calls it rather than once here.
    return HttpEventLogger(
        configuration,
        urlDownloadQueue,
        userAgent,
        objectStorage,
        ExternalValueProviderImpl.with(
            ExternalValueProvider.Values(
                appSetInfo?.identifier,
                { privacyPolicyConsentProvider() },
                pushInstanceToken,
                appInstallIdentifier,
            )
        ),
    ).apply { onCreate(context) }
}

fun createLoggers(
    context: Context,
    appSetInfo: AppSetInfo?,
    configuration: HttpAnalyticsConfiguration?,
    downloadQueue: IUrlDownloadQueue,
    userAgent: String,
    privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
    appInstallIdentifier: AppInstallIdentifier,
    sharedStateStorage: SharedStateStorage
): Triple<ArrayList<LibraryEventLogger>, HttpEventLogger, HttpEventLogger> {
    val eventLoggers: ArrayList<LibraryEventLogger> = arrayListOf()

    val httpEventLogger = createHttpEventLogger(
        context,
        appSetInfo,
        configuration,
        downloadQueue,
        userAgent,
        privacyPolicyConsentProvider,
        appInstallIdentifier,
        sharedStateStorage
    )
    // The HTTP logger is added first, so it receives each call before the resource-listed and
    // external loggers.
    eventLoggers.add(httpEventLogger)

    addDefaultLoggers(context, eventLoggers)
    addAdditionalLoggers(context, eventLoggers)

    addExternalLoggers(
        context,
        eventLoggers,
        configuration,
        privacyPolicyConsentProvider
    )

    // The second and third elements are the same HttpEventLogger instance that is also first in
    // the list.
    return Triple(eventLoggers, httpEventLogger, httpEventLogger)
}
