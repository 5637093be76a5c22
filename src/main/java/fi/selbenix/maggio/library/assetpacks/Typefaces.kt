package fi.selbenix.maggio.library.assetpacks

import android.graphics.Typeface
import fi.selbenix.maggio.library.ui.view.styles.typefaceFromName

/**
 * A font by name: a "default…" system font or a font file of the asset pack.
 */
fun typeface(name: String): Typeface = typefaceFromName(name)

@JvmName("typefaceOf")
fun String.typeface(): Typeface = typefaceFromName(this)

fun optionalTypeface(name: String?): Typeface? = name?.let { typefaceFromName(it) }
