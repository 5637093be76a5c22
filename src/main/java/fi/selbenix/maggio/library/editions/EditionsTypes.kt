package fi.selbenix.maggio.library.editions

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

/**
 * The progress of downloading one edition.
 */
enum class EditionDownloadState {
    DOWNLOADING,
    PREPARING_FOR_PRESENTATION,
    COMPLETED,
    CANCELLED,
    FAILED,
}

/**
 * Told when a request (such as showing the paywall for an edition) has been dealt with.
 */
fun interface RequestCompletable {
    fun complete()
}

/**
 * Opens an edition at a page for a screen (the main activity shows it over the tabs).
 */
fun interface EditionsInteractiveOpener {
    fun openEdition(openingInfo: fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo)
}

/**
 * Hands the entitlements JWT to the editions SDK; a request for a missing or insufficient token
 * refreshes the entitlements first.
 */
class EditionsTokenProvider(private val entitlementsProvider: EntitlementsProvider?) : TokenProvider {
    override val hasToken: Boolean
        get() = entitlementsProvider?.jwt != null

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit,
    ) {
        val provider = entitlementsProvider
        if (provider == null || reason is TokenProvider.RequestReason.NoToken && provider.jwt != null) {
            completion(provider?.jwt)
            return
        }
        provider.refreshEntitlementsIgnoringExpiryWithCallback().subscribe({ completion(provider.jwt) }, { completion(provider.jwt) })
    }
}
