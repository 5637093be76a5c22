package fi.selbenix.maggio.library.ui.libraryswiper

import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/**
 * The app logo of the asset pack ("applogo"), with variants for the tab drawer ("applogo-menu")
 * and the top bar with buttons ("applogo-topbar") that fall back to the logo.
 */
class AppLogoProvider(private val topBarConfig: TopBarConfig? = null) {
    private fun drawable(name: String): Drawable? = Provider.static.assetPackProvider.assetPack?.getDrawable(name)

    val appLogoDrawable: Drawable? get() = drawable(LOGO)

    val appLogoDrawableForMenuTabNavigator: Drawable? get() = drawable("$LOGO-menu") ?: appLogoDrawable

    val appLogoDrawableForTopBarWithButtons: Drawable? get() = drawable("$LOGO-topbar") ?: appLogoDrawable

    private companion object {
        const val LOGO = "applogo"
    }
}
