package fi.selbenix.booklibraryui

/**
 * Indicates whether opening a book is either allowed or denied.
 */
enum class BookOpeningPolicy {

    ALLOW,
    DENY;

    /**
     * Only deny writes this, so ALLOW always reports null.
     */
    var denialReason: DenialReason? = null
        private set

    companion object {

        /**
         * Creates a [DENY] policy with the specified [reason].
         */
        fun deny(reason: DenialReason): BookOpeningPolicy {
            return DENY.apply { this.denialReason = reason }
        }

    }

    enum class DenialReason {
        NO_ACCESS,
        NO_ENTITLEMENTS,
        NO_TOKEN,
        NETWORK_ERROR,
        DENIED_BY_HOST // from the host app
    }

}
