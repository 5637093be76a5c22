/*
 * Names the ways opening a book can fail, one object per plain case and MissingMetadata carrying a
 * message, plus a mapping from token-request reasons.
 */
package fi.selbenix.booklibraryui.entitlements

import fi.selbenix.common.shared.TokenProvider

sealed class FailureReason {
    
    object Network : FailureReason()
    object NoAccess : FailureReason()
    object NoEntitlements : FailureReason()
    object NotFound : FailureReason()
    object Other : FailureReason()
    data class MissingMetadata(val message: String) : FailureReason()
    object BookDownloadFailed : FailureReason()
    
    companion object {
        /**
         * NoToken and NoAccess both map to NoAccess, so callers cannot tell a missing token from a
         * refused one.
         */
        fun fromRequestReason(requestReason: TokenProvider.RequestReason): FailureReason = when (requestReason) {
            is TokenProvider.RequestReason.NoToken -> NoAccess
            is TokenProvider.RequestReason.NoAccess -> NoAccess
            is TokenProvider.RequestReason.NoEntitlements -> NoEntitlements
        }
    }
}
