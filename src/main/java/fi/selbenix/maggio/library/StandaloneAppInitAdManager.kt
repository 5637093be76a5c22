/*
 * Suspending shortcut that runs configureAdManager on the given StandaloneApp and returns its
 * result.
 */
package fi.selbenix.maggio.library

internal suspend fun StandaloneApp.standaloneAppAdManager() = this.configureAdManager()
