package fi.selbenix.booklibraryui.binding

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat

/** The font resource [fontRes]; null when it cannot be loaded, so the caller's fallback applies. */
fun getFontOrNull(context: Context, @FontRes fontRes: Int): Typeface? =
    try {
        ResourcesCompat.getFont(context, fontRes)
    } catch (e: Resources.NotFoundException) {
        null
    }
