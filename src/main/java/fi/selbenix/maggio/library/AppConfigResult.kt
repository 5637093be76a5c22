package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.io.model.AppConfig

/**
 * The app config to launch with, and whether it was just downloaded.
 */
sealed class AppConfigResult(val appConfig: AppConfig) {
    class Updated(appConfig: AppConfig) : AppConfigResult(appConfig)

    class NotUpdated(appConfig: AppConfig) : AppConfigResult(appConfig)
}
