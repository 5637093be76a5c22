package fi.selbenix.maggio.library.io.model

/**
 * OAuth2 sign-in (authorization code flow with PKCE) against the identity provider of the app
 * config's "oauth2" object.
 */
data class OAuth2Config(
    val clientId: String,
    val authorizationEndpoint: String,
    val tokenEndpoint: String,
    val scopes: List<String>,
    /**
     * The token whose payload holds the user name, and the path to it.
     */
    val usernameSource: Pair<UsernameToken, List<UsernamePathElement>>?,
    /**
     * The token handed to the editions download service.
     */
    val editionsDownloadToken: UsernameToken,
    val oldAuthenticationAlert: OldAuthenticationAlert?,
) {
    enum class UsernameToken {
        ACCESS,
        ID,
    }

    sealed class UsernamePathElement {
        data class Index(val index: Int) : UsernamePathElement()

        data class Key(val key: String) : UsernamePathElement()
    }

    /**
     * Shown once to users still signed in with the old (non-OAuth2) sign-in.
     */
    data class OldAuthenticationAlert(
        val title: String?,
        val message: String,
        val logInButtonTitle: String?,
        val closeButtonTitle: String?,
    )
}
