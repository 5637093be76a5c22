/*
 * Answers token requests from the shared library with the JWT held by the entitlements provider.
 * With no activity scope it returns the current JWT at once; otherwise each request reason runs in
 * a coroutine in that scope: NoToken returns the existing token or starts a request flow, NoAccess
 * refreshes entitlements and returns the JWT, and NoEntitlements runs its own request flow. With
 * no entitlements provider, completion receives null.
 */
package fi.selbenix.maggio.library.books

import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.requestTokenForNoEntitlements
import fi.selbenix.maggio.library.entitlements.requestTokenForNoToken
import fi.selbenix.maggio.library.ui.NavigationCoordinator

/**
 * Provides a token in the context of maggio-library.
 */
internal class BooksTokenProvider(
    private val entitlementsProvider: EntitlementsProvider?,
) : TokenProvider {
    override val hasToken: Boolean
                    get() = (entitlementsProvider?.jwt != null)

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit,
    ) {
        val activityScopeValue = Provider.activityScope.value

        val scope = activityScopeValue
        // Without an activity scope no flow can start, so the caller gets whatever JWT exists,
        // possibly null.
        if (scope == null) {
            completion(entitlementsProvider?.jwt)
            return
        }

        when (reason) {
            is TokenProvider.RequestReason.NoToken -> {
                    if (hasToken) {
                        completion(entitlementsProvider?.jwt)
                    } else {
                        scope.launchWithOuterScope {
                            // With a null provider, completion gets null and the safe call below
                            // does nothing, so completion still runs once.
                            if (entitlementsProvider == null) completion(null)
                            // completion is handed on as onLoggedIn, so the caller hears back only
                            // through requestTokenForNoToken.
                            entitlementsProvider
                                ?.requestTokenForNoToken(
                                    scope = scope,
                                    tokenProvider = this@BooksTokenProvider,
                                    trigger = trigger,
                                    onLoggedIn = completion
                                )
                        }
                    }
            }
            is TokenProvider.RequestReason.NoAccess -> {
                scope.launchWithOuterScope {
                    entitlementsProvider?.forceRefreshEntitlements()
                    // completion runs after forceRefreshEntitlements returns, so it reads the jwt
                    // as it stands after the refresh.
                    completion(entitlementsProvider?.jwt)
                }
            }
            is TokenProvider.RequestReason.NoEntitlements -> {
                scope.launchWithOuterScope {
                    // As in the NoToken branch, a null provider yields null and the request below
                    // is skipped.
                    if (entitlementsProvider == null) completion(null)
                    entitlementsProvider
                        ?.requestTokenForNoEntitlements(
                            scope = scope,
                            tokenProvider = this@BooksTokenProvider,
                            completion = completion
                        )
                }
            }
        }
    }

    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value
}
