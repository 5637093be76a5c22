/*
 * Keeps the library analytics attributes UserToken and AccessLevel in step with the entitlements
 * token: they are set once at construction and again on each token emission, with the subscription
 * held in the given disposable bag.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel
import io.reactivex.disposables.CompositeDisposable

class AccessLevelAnalytics(
    private val entitlementsProvider: EntitlementsProvider,
    private val paywall: NewsPaywall?,
    private val disposeBag: CompositeDisposable,
) {
    init {
        updateAccessLevelAnalytics()

        entitlementsProvider.jwtObservable.subscribeBy {
            updateAccessLevelAnalytics()
        }.disposeIn(disposeBag)
    }

    private fun updateAccessLevelAnalytics() {
        // A null token removes UserToken, so no earlier value stays behind.
        entitlementsProvider.jwt?.let {
            LibraryAnalytics.addExternalAttributes(mapOf("UserToken" to it))
        } ?: LibraryAnalytics.removeExternalAttribute("UserToken")

        LibraryAnalytics.addExternalAttributes(mapOf("AccessLevel" to accessLevel().analyticsValue))
    }

    /**
     * Depends only on whether a paywall was given, not on the token.
     */
    fun accessLevel(): NewsEventAccessLevel = if (paywall != null) {
        NewsEventAccessLevel.METERED_ACCESS
    } else {
        NewsEventAccessLevel.NO_ACCESS
    }
}
