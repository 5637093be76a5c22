/*
 * Names asset-pack HTML pages: fixed paywall, sign-in, register and overlay pages, or any other
 * file by name.
 */
package fi.selbenix.maggio.library.paywall

sealed class AssetPackHtmlFile {
    data object PaywallOverlay : AssetPackHtmlFile()
    data object PaywallScreen : AssetPackHtmlFile()
    data object SignInScreen : AssetPackHtmlFile()
    data object Register : AssetPackHtmlFile()
    data object MeteredArticleOverlay : AssetPackHtmlFile()
    data class File(val filename: String) : AssetPackHtmlFile()
}
