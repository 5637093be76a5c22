/*
 * Wraps an AssetPack so layout code can fetch images as Drawables and data files as raw bytes, by
 * name.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.assetpacks.AssetPack

/**
 * Images and data files of the current asset pack, by name.
 */
class AssetAccess(private val assetPack: AssetPack) {
    fun image(name: String): Drawable? = assetPack.getDrawable(name)

    /**
     * Gives null when the pack has no such file or the path is not a regular file, such as a
     * directory.
     */
    fun data(id: String): ByteArray? = assetPack.getFile(id)?.takeIf { it.isFile }?.readBytes()

    companion object {
        fun newWithAssetPack(assetPack: AssetPack): AssetAccess = AssetAccess(assetPack)

        // Same as newWithAssetPack. Each call builds a new AssetAccess.
        fun assetAccessFunction(assetPack: AssetPack): AssetAccess = newWithAssetPack(assetPack)
    }
}
