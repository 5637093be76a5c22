/*
 * Resolves a font name to an Android Typeface. Names starting with "default" or "system" go to a
 * fixed mapping of built-in faces. Any other name is loaded from the asset pack's font file and
 * cached by name. If no font file is found, an error is logged and Typeface.create by family name
 * is returned; that result is not cached, so later calls try the asset pack again.
 */
@file:JvmName("TypefaceFactory")

package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Typeface
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider

/**
 * Holds only typefaces built from asset-pack font files, keyed by the exact name requested.
 */
private val typeFaceCache: MutableMap<String, Typeface> = hashMapOf()

private fun createTypeFace(name: String): Typeface {
    typeFaceCache[name]?.let {
        return it
    }

    // If either the asset pack or its font file for this name is null, control drops to the
    // fallback below.
    Provider.static.assetPackProvider.assetPack?.fontFile(name)?.let { fontFile ->
        return Typeface.createFromFile(fontFile).also {
            typeFaceCache[name] = it
        }
    }

    Log.error("unable to load font file with name: $name")
    return Typeface.create(name, Typeface.NORMAL)
}

/**
 * For example, "default-bold" gives DEFAULT_BOLD, while "system-bold" has no entry and gives
 * DEFAULT.
 */
private fun defaultTypefaceFromName(name: String): Typeface =
    when (name) {
        "default",
        "system",                        -> Typeface.DEFAULT
        "default-bold"                   -> Typeface.DEFAULT_BOLD
        "system-italic"                  -> Typeface.create("sans-serif", Typeface.ITALIC)
        "default-thin"                   -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
        "default-light"                  -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        "system-monospaced-digits",
        "default-monospaced-digits"      -> Typeface.MONOSPACE
        else                             -> Typeface.DEFAULT
    }

private fun isDefaultFontName(name: String) =
    name.startsWith("default") || name.startsWith("system")

/**
 * Names beginning with "default" or "system" never reach the asset pack or the cache. Unknown
 * "default..." or "system..." names resolve to Typeface.DEFAULT.
 */
fun typefaceFromName(fontName: String): Typeface =
    if (isDefaultFontName(fontName))
        defaultTypefaceFromName(fontName)
    else
        createTypeFace(fontName)
