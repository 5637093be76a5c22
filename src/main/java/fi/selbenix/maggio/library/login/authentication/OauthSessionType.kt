package fi.selbenix.maggio.library.login.authentication

/**
 * Which web flow was opened in the browser: signing in or registering.
 */
enum class OauthSessionType {
    LOGIN,
    REGISTRATION,
}
