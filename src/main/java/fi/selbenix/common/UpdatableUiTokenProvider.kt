package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

/**
 * A TokenProvider whose source can be swapped; requests are handed to the current source on the
 * main thread.
 */
class UpdatableUiTokenProvider(@Volatile private var tokenProvider: TokenProvider) : TokenProvider {
    fun setTokenProvider(tokenProvider: TokenProvider) {
        this.tokenProvider = tokenProvider
    }

    override val hasToken: Boolean
        get() = tokenProvider.hasToken

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
    ) {
        val provider = tokenProvider
        ExecutorPool.uiExecutor.execute { provider.token(reason, trigger, completion) }
    }
}
