/*
 * Turns the callback-based token request into a Single that emits the result once, wrapped in
 * Optional.
 */
package fi.selbenix.common.extensions

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

fun TokenProvider.token(
    reason: TokenProvider.RequestReason,
    trigger: TokenProvider.TokenRequestTrigger
): Single<Optional<String>> {
    // The Optional wrapper lets a missing token still reach onSuccess, because a Single cannot
    // emit null.
    return Single
        .create<Optional<String>> { emitter ->
            token(reason, trigger) {
                emitter.onSuccess(Optional(it))
            }
        }
        // The token is requested on the UI executor
        .subscribeOn(Schedulers.from(ExecutorPool.uiExecutor))
}
