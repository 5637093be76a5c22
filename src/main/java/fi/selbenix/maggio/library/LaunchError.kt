package fi.selbenix.maggio.library

/**
 * Error codes shown on the launch screen when the app can't start.
 */
enum class LaunchError(val code: String) {
    UNKNOWN("L000"),
    APP_CONFIG("L001"),
    APP_CONFIG_404("L002"),
    FIREBASE_ID_TIMEOUT("L003"),
    FIREBASE_ID_NULL("L004"),
    FIREBASE_ID_RETRIEVING("L005"),
}
