/*
 * Turns text style settings into FontDescriptors. Three reserved family names map to platform
 * typefaces. Any other name is looked up in the configured families by exact style and weight,
 * then loaded from the current asset pack. Created typefaces are cached per instance in a
 * concurrent map keyed by name, weight and style.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.FontFamily
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.TextStyleValue
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.util.concurrent.ConcurrentHashMap

data class Fonts (
    val families: List<FontFamily>
) {
    /**
     * Declared in the body, so data-class equality ignores it, and a copy starts with an empty
     * cache.
     */
    private val typefaceCache = ConcurrentHashMap<TypefaceKey, Typeface>()

    fun fontDescriptor(textStyleValue : TextStyleValue, scaleFactor: Double) =
        fontDescriptor(textStyleValue.family, textStyleValue.style, textStyleValue.weight, scaleFactor)

    /**
     * Returns null when the family name or an exact style-and-weight source is missing. For
     * example, weight 600 with only 400 and 700 sources gives null, not the nearest weight.
     */
    fun fontDescriptor(family: String, style: FontStyle, weight: Int, scaleFactor: Double) : FontDescriptor? = when (family) {
        "system-monospaced-digits" -> systemFont(Typeface.MONOSPACE, Typeface.NORMAL, weight, scaleFactor)
        "system" -> systemFont(Typeface.DEFAULT, Typeface.NORMAL, weight, scaleFactor)
        "system-italic" -> systemFont(Typeface.DEFAULT, Typeface.ITALIC, weight, scaleFactor)
        else -> {
            val fontFamily = families.firstOrNull { it.familyName == family } ?: return null
            val source = fontFamily.sources.firstOrNull { it.style == style && it.weight == weight } ?: return null
            FontDescriptor(createTypeface(TypefaceKey(source.file, source.weight, source.style)), scaleFactor)
        }
    }

    private fun createTypeface(key: TypefaceKey): Typeface {

        typefaceCache[key]?.let { return it }

        // The asset pack is read from Provider on each cache miss.
        val file = assetPack?.fontFile(key.name)
        if (file != null) {
            val typeface = Typeface.createFromFile(file)
            typefaceCache[key] = typeface
            return typeface
        }
        // The fallback typeface is not cached, so each later lookup of this key logs and tries the
        // asset pack again.
        Log.error("unable to load font file with name: $key")
        return Typeface.create(key.name, Typeface.NORMAL)
    }

    private val assetPack: AssetPack? get() = Provider.static.assetPackProvider.assetPack

    private fun systemFont(baseTypeFace: Typeface, style: Int, weight: Int, scaleFactor: Double): FontDescriptor =
        FontDescriptor(systemTypeface(baseTypeFace, style, weight), scaleFactor)

    private fun systemTypeface(baseTypeface: Typeface, style: Int, weight: Int): Typeface {
        // Only "system-italic" passes ITALIC, so the other two reserved families are never italic
        // here.
        val isItalic = style and Typeface.ITALIC != 0
        val baseName = if (baseTypeface == Typeface.MONOSPACE) "monospace" else "sans-serif"
        // System keys share the map with asset keys, using the base name as the name.
        val typefaceCacheKey = TypefaceKey(baseName, weight, if (isItalic) FontStyle.ITALIC else FontStyle.NORMAL)
        typefaceCache[typefaceCacheKey]?.let { return it }
        // Below API 28 the weight collapses to bold above 500 (600 is bold, 500 is normal), and
        // the result is always sans-serif, so the monospace base is not used.
        val typeface = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val isBold = weight > 500
            val fontWeightConst = when {
                isItalic && isBold -> Typeface.BOLD_ITALIC
                isItalic -> Typeface.ITALIC
                isBold -> Typeface.BOLD
                else -> Typeface.NORMAL
            }
            Typeface.create("sans-serif", fontWeightConst)
        } else {
            // From API 28 the exact numeric weight and the italic flag are applied to the base
            // typeface.
            Typeface.create(baseTypeface, weight, isItalic)
        }
        typefaceCache[typefaceCacheKey] = typeface
        return typeface
    }

    companion object {
        const val TEXT_SIZE_MULTIPLIER_NAME = "textSizeMultiplier"

        fun make(spec: LayoutSpecification) = Fonts(spec.fonts)
    }
}
