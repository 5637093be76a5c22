package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * A books or editions download needs a token the user does not have: the sign-in is shown and
 * onLoggedIn gets the token that arrives after it (null when there is no screen to sign in on).
 */
suspend fun EntitlementsProvider.requestTokenForNoToken(
    scope: CoroutineScope,
    tokenProvider: TokenProvider,
    onLoggedIn: (String?) -> Unit,
) {
    val navigationCoordinator = Provider.navigationCoordinator.value
    if (navigationCoordinator == null) {
        onLoggedIn(jwt)
        return
    }
    navigationCoordinator.showModalSignInView(emptyMap())
    onLoggedIn(nextToken())
}

/**
 * The user's entitlements don't cover the content: the paywall is shown and completion gets the
 * token after the next entitlements change.
 */
suspend fun EntitlementsProvider.requestTokenForNoEntitlements(
    scope: CoroutineScope,
    tokenProvider: TokenProvider,
    completion: (String?) -> Unit,
) {
    val navigationCoordinator = Provider.navigationCoordinator.value
    if (navigationCoordinator == null ||
        !navigationCoordinator.showPaywallWithInitialAsset(null, AssetPackHtmlFile.PaywallScreen)
    ) {
        completion(jwt)
        return
    }
    completion(nextToken())
}

/** Waits for the next entitlements update (skipping the current value) and returns its token. */
private suspend fun EntitlementsProvider.nextToken(): String? =
    suspendCancellableCoroutine { continuation ->
        var disposable: Disposable? = null
        disposable = jwtObservable.skip(1).firstElement().subscribe(
            { optional -> if (continuation.isActive) continuation.resume(optional.value) },
            { if (continuation.isActive) continuation.resume(jwt) },
            { if (continuation.isActive) continuation.resume(jwt) },
        )
        continuation.invokeOnCancellation { disposable?.dispose() }
    }
