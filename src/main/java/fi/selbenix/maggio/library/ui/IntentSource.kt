package fi.selbenix.maggio.library.ui

/**
 * Where an intent to the library screen came from ("intent-source" extra).
 */
enum class IntentSource {
    NOTIFICATION,
    UNIVERSAL_LINK,
}
