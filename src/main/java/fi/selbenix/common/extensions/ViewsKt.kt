/*
 * Sets or clears tints on TextView compound drawables and on ImageViews, from a color int or a
 * color resource id, where null removes the tint.
 */
package fi.selbenix.common.extensions

import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

fun TextView.setDrawableTintColorFromInt(colorInt: Int?) {
    if (colorInt != null) {
        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(colorInt))
    } else {
        // A null tint list removes any compound drawable tint.
        TextViewCompat.setCompoundDrawableTintList(this, null)
    }
}

fun ImageView.setTintColorFromInt(colorInt: Int?) {
    if (colorInt != null) {
        imageTintList = ColorStateList.valueOf(colorInt)
    } else {
        imageTintList = null
    }
}

fun ImageView.setTintColorFromResource(colorRes: Int?) {
    if (colorRes != null) {
        // The resource id is resolved with the view's context, and an unknown id makes getColor
        // throw.
        imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
    } else {
        imageTintList = null
    }
}
