package fi.selbenix.maggio.library.assetpacks

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import fi.selbenix.common.Log
import java.io.File

/**
 * An unpacked asset pack: the HTML pages, images, fonts and scripts of the app config, as files in
 * [assetsDir]. Images are drawn at [displayDpiScale] times mdpi.
 */
class AssetPack(
    val assetsDir: String,
    private val drawableTargetDensity: DisplayMetrics,
    private val displayDpiScale: Float,
) {
    /**
     * The file of the pack with the given name, or null when the pack has none.
     */
    fun getFile(name: String): File? {
        if (name.isEmpty() || assetsDir.isEmpty()) return null
        val file = File(assetsDir, name)
        // A name must not lead out of the pack's directory.
        if (!file.canonicalPath.startsWith(File(assetsDir).canonicalPath + File.separator)) return null
        return file.takeIf { it.isFile }
    }

    fun getFilePath(name: String): String? = getFile(name)?.absolutePath

    /**
     * An image of the pack; the name may leave out the ".png" extension.
     */
    fun getDrawable(name: String?): Drawable? {
        if (name.isNullOrEmpty()) return null
        val file = getFile(name) ?: getFile("$name.png") ?: return null
        val options = BitmapFactory.Options().apply {
            inDensity = (DisplayMetrics.DENSITY_DEFAULT * displayDpiScale).toInt()
            inTargetDensity = drawableTargetDensity.densityDpi
        }
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
        if (bitmap == null) {
            Log.error("Could not decode asset pack image $name")
            return null
        }
        return BitmapDrawable(null, bitmap).also { it.setTargetDensity(drawableTargetDensity) }
    }

    /**
     * A font of the pack; the name may leave out the ".ttf" or ".otf" extension.
     */
    fun fontFile(name: String): File? = getFile(name) ?: getFile("$name.ttf") ?: getFile("$name.otf")

    /**
     * The MRAID script copied into the pack, if any.
     */
    val mraidFile: File? get() = getFile(MRAID_FILE_NAME)

    companion object {
        const val MRAID_FILE_NAME = "mraid.js"

        /**
         * An empty pack, used where a pack is needed before one has been downloaded.
         */
        @JvmStatic
        fun noAssetPack(): AssetPack = AssetPack("", DisplayMetrics(), 1f)
    }
}
