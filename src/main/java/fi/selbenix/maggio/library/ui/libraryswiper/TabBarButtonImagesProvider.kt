/*
 * Chooses the drawable for a top-bar button from its identifier, looking it up in the asset pack
 * from Provider. For the five known plain buttons, an asset named in the matching TopBarConfig
 * entry wins; when there is no entry, or the pack lacks that asset, the asset named after the
 * identifier is used instead. The Bookmark toggle picks its selected or unselected asset and falls
 * back to a bundled resource when that asset is absent. The asset pack is read on each lookup
 * rather than stored.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/**
 * With a null config, every lookup goes straight to the asset named after the identifier.
 */
class TabBarButtonImagesProvider(
    /**
    The configuration used by this class for choosing which images to use
     */
    private val topBarConfig: TopBarConfig?
) {

    private fun getAssetPack(): AssetPack? {
        return Provider.static.assetPackProvider.assetPack
    }

    /**
    Images for non-toggle button identifiers.

    @param id One of: "Share", "Settings", "Notifications", "Downloads", "Search".

    @return an image for the given id.
     */
    fun drawableForButtonId(id: String): Drawable? {
        return when (id) {
            "Search" -> {
                // Example: with a search entry whose asset is missing from the pack, let yields
                // null and the elvis then tries the asset called "Search".
                topBarConfig?.searchConfig?.let { searchConfig ->
                    getAssetPack()?.getDrawable(searchConfig.asset)
                } ?: getAssetPack()?.getDrawable(id)
            }
            "Downloads" -> {
                topBarConfig?.downloadsConfig?.let { downloadsConfig ->
                    getAssetPack()?.getDrawable(downloadsConfig.asset)
                } ?: getAssetPack()?.getDrawable(id)
            }
            "Share" -> {
                topBarConfig?.shareArticleConfig?.let { shareArticleConfig ->
                    getAssetPack()?.getDrawable(shareArticleConfig.asset)
                } ?: getAssetPack()?.getDrawable(id)
            }
            "Settings" -> {
                topBarConfig?.settingsConfig?.let { settingsConfig ->
                    getAssetPack()?.getDrawable(settingsConfig.asset)
                } ?: getAssetPack()?.getDrawable(id)
            }
            "Notifications" -> {
                topBarConfig?.notificationsConfig?.let { notificationsConfig ->
                    getAssetPack()?.getDrawable(notificationsConfig.asset)
                } ?: getAssetPack()?.getDrawable(id)
            }
            else -> {
                // Unknown identifiers are not rejected; they are looked up in the asset pack and
                // give null when no such asset exists.
                getAssetPack()?.getDrawable(id)
            }
        }
    }

    /**
    Images for toggle button identifiers.
     */
    fun drawableForToggleButtonId(id: String, isSelected: Boolean, resources: Resources): Drawable? {
        return when (id) {
            "Bookmark" -> {
                // When a bookmark entry exists, a missing configured asset falls back to the
                // bundled icon rather than the "Bookmark" asset, which is used only if the entry
                // is absent or both lookups give null.
                topBarConfig?.bookmarkConfig?.let { bookmarkConfig ->
                    if (isSelected) {
                        getAssetPack()?.getDrawable(bookmarkConfig.selected.asset) ?: ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.fallback_top_bar_icon_bookmark_filled,
                            null
                        )
                    } else {
                        getAssetPack()?.getDrawable(bookmarkConfig.unselected.asset) ?: ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.fallback_top_bar_icon_bookmark,
                            null
                        )
                    }
                } ?: getAssetPack()?.getDrawable(id)
            }
            else -> {
                // Only Bookmark has selected and unselected images; other ids ignore isSelected
                // and resources and give the same drawable in both states.
                getAssetPack()?.getDrawable(id)
            }
        }
    }
}
