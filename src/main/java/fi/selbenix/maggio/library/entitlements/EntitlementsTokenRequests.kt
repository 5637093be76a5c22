package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.shared.TokenProvider.TokenRequestTrigger
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.RequestCompletable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * A books download needs a token the user does not have. The reads and syncs that the library makes
 * by itself go on without one (onLoggedIn gets the current token, null); for content the user asked
 * for, the sign-in is shown and onLoggedIn gets the token that arrives after it, or the current one
 * once the sign-in is closed without one (also when there is no screen to sign in on).
 */
suspend fun EntitlementsProvider.requestTokenForNoToken(
    scope: CoroutineScope,
    tokenProvider: TokenProvider,
    trigger: TokenProvider.TokenRequestTrigger,
    onLoggedIn: (String?) -> Unit,
) {
    val userAsked = when (trigger) {
        TokenRequestTrigger.BOOK_DOWNLOAD, TokenRequestTrigger.EDITION_DOWNLOAD,
        TokenRequestTrigger.PROTECTED_AUDIO, TokenRequestTrigger.USER_RATINGS_POST -> true
        TokenRequestTrigger.USER_RATINGS_GET, TokenRequestTrigger.RECOMMENDATIONS,
        TokenRequestTrigger.READING_POSITION_OPERATION, TokenRequestTrigger.PLAYLISTS -> false
    }
    val navigationCoordinator = Provider.navigationCoordinator.value
    if (!userAsked || navigationCoordinator == null || !navigationCoordinator.canDisplaySignIn) {
        onLoggedIn(jwt)
        return
    }
    onLoggedIn(nextToken { closed -> navigationCoordinator.showModalSignInView(null, emptyMap(), closed) })
}

/**
 * The user's entitlements don't cover the content: the paywall is shown and completion gets the
 * token after the next entitlements change, or the current one once the paywall closes without one.
 */
suspend fun EntitlementsProvider.requestTokenForNoEntitlements(
    scope: CoroutineScope,
    tokenProvider: TokenProvider,
    completion: (String?) -> Unit,
) {
    val navigationCoordinator = Provider.navigationCoordinator.value
    if (navigationCoordinator == null || !navigationCoordinator.canDisplayPaywall) {
        completion(jwt)
        return
    }
    completion(nextToken { closed -> navigationCoordinator.showPaywallViewIfNeeded(null, emptyMap(), closed) })
}

/**
 * Waits for the next entitlements update (skipping the current value) and returns its token; the
 * current token once the view that [show] presents completes without one.
 */
private suspend fun EntitlementsProvider.nextToken(show: (RequestCompletable) -> Unit = {}): String? =
    suspendCancellableCoroutine { continuation ->
        var disposable: Disposable? = null
        disposable = jwtObservable.skip(1).firstElement().subscribe(
            { optional -> if (continuation.isActive) continuation.resume(optional.value) },
            { if (continuation.isActive) continuation.resume(jwt) },
            { if (continuation.isActive) continuation.resume(jwt) },
        )
        continuation.invokeOnCancellation { disposable?.dispose() }
        show(RequestCompletable { disposable?.dispose(); if (continuation.isActive) continuation.resume(jwt) })
    }
