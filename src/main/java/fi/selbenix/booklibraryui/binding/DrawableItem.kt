/*
 * Pairs a drawable with an optional layer id and one optional state attribute.
 */
package fi.selbenix.booklibraryui.binding

import android.graphics.drawable.Drawable

data class DrawableItem(
    val drawable: Drawable,
    val id: Int? = null,
    val state: Int? = null
)
