package fi.selbenix.maggio.library.notifications

/**
 * A request to the push registration service.
 */
enum class RequestType {
    REGISTER,
    DEREGISTER,
}
