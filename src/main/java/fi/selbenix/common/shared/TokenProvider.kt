package fi.selbenix.common.shared

import java.util.UUID

/**
 * Supplies the user's access token for protected content. The host app implements it; the SDK
 * asks for a token when it has none or when the server refused the one it had.
 */
interface TokenProvider {
    val hasToken: Boolean

    /** Calls completion once with a token, or with null when none can be had. */
    fun token(reason: RequestReason, trigger: TokenRequestTrigger, completion: (String?) -> Unit)

    sealed class RequestReason {
        /** No token is held; uuid names the item that needs one, if any. */
        class NoToken(val uuid: UUID? = null) : RequestReason()

        /** The server refused the token. */
        object NoAccess : RequestReason()

        /** The token does not entitle the user to the item with this uuid. */
        class NoEntitlements(val uuid: UUID? = null) : RequestReason()
    }

    enum class TokenRequestTrigger {
        BOOK_DOWNLOAD,
        EDITION_DOWNLOAD,
        PLAYLISTS,
        PROTECTED_AUDIO,
        READING_POSITION_OPERATION,
        RECOMMENDATIONS,
        USER_RATINGS_GET,
        USER_RATINGS_POST,
    }
}
