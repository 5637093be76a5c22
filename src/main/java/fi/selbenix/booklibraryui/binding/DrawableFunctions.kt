/*
 * Builds Android drawables in code: each function creates and configures one platform drawable (a
 * shape, gradient, layer list, state selector, clip, rotation or tinted resource) and returns it.
 * layerList and selector take DrawableItem values, so the results of the other functions can be
 * nested inside them. In both, an item's optional state becomes a one-entry state set, and a null
 * state becomes the wildcard that matches every state.
 */
package fi.selbenix.booklibraryui.binding

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RotateDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.StateSet
import android.view.Gravity

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat

/**
 * Throws NullPointerException if the resource resolves to null. ColorStateList.valueOf applies the
 * same tint in every state.
 */
fun bitmap(resources: Resources, @DrawableRes resId: Int, @ColorInt tint: Int): Drawable {
    return ResourcesCompat.getDrawable(resources, resId, null)!!.apply {
        setTintList(ColorStateList.valueOf(tint))
    }
}

@SuppressLint("RtlHardcoded")
fun clip(drawable: Drawable): ClipDrawable {
    // Shows only the left part of the drawable, in proportion to its level (0 to 10000), so level
    // 5000 shows the left half. The edge stays on the left even in right-to-left layouts.
    return ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL)
}

fun color(@ColorInt color: Int): ColorDrawable {
    return ColorDrawable(color)
}

fun gradient(
    orientation: GradientDrawable.Orientation,
    @ColorInt startColor: Int,
    @ColorInt endColor: Int,
    gradientType: Int
): GradientDrawable {
    return GradientDrawable().apply {
        setOrientation(orientation)
        // Two colors give a plain start-to-end blend along the orientation.
        setColors(intArrayOf(startColor, endColor))
        setGradientType(gradientType)
    }
}

fun layerList(vararg layers: DrawableItem): LayerDrawable {
    // Layer indices follow the vararg order, so index in setId matches the item's position and the
    // id can later be found with findDrawableByLayerId.
    return LayerDrawable(layers.map { item -> item.drawable }.toTypedArray()).apply {
        layers.forEachIndexed { index, item ->
            item.id?.let { setId(index, it) }
            // A state such as android.R.attr.state_checked becomes the one-element array
            // [state_checked].
            item.drawable.setState(item.state?.let { setOf(it).toIntArray() } ?: StateSet.WILD_CARD)
        }
    }
}

fun line(@ColorInt color: Int, strokeWidth: Int, dashWidth: Float? = null, dashGap: Float? = null): GradientDrawable {
    return GradientDrawable().apply {
        // Dashes need both values; with either missing the stroke is solid.
        if (dashWidth != null && dashGap != null) {
            setStroke(strokeWidth, color, dashWidth, dashGap)
        } else {
            setStroke(strokeWidth, color)
        }
        setShape(GradientDrawable.LINE)
    }
}

fun oval(
    @ColorInt color: Int? = null,
    @ColorInt stroke: Int? = null,
    strokeWidth: Int? = null
): GradientDrawable {
    return GradientDrawable().apply {
        // With a null color the fill is left unset, and the outline needs both stroke and
        // strokeWidth.
        color?.let { setColor(it) }
        if (strokeWidth != null && stroke != null) {
            setStroke(strokeWidth, stroke)
        }
        setShape(GradientDrawable.OVAL)
    }
}

fun rectangle(
    @ColorInt color: Int? = null,
    @ColorInt stroke: Int? = null,
    strokeWidth: Int? = null,
    radius: Float? = null
): GradientDrawable {
    return GradientDrawable().apply {
        color?.let { setColor(it) }
        if (strokeWidth != null && stroke != null) {
            setStroke(strokeWidth, stroke)
        }
        // A single radius rounds all four corners alike.
        radius?.let { setCornerRadius(it) }
        setShape(GradientDrawable.RECTANGLE)
    }
}

fun ring(
    innerRadius: Int? = null,
    @ColorInt stroke: Int? = null,
    strokeWidth: Int? = null,
    @ColorInt color: Int? = null,
): GradientDrawable {
    return GradientDrawable().apply {
        // Below Q the thickness is never set, so innerRadius has no effect there. The ring follows
        // the drawable level, so a progress bar shows its progress as an arc.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            innerRadius?.let { setThickness(it) }
            setUseLevel(true)
        }
        if (color != null) {
            setOrientation(GradientDrawable.Orientation.LEFT_RIGHT)
            // Giving the same color as both ends of the sweep makes the fill uniform.
            setColors(intArrayOf(color, color))
            setGradientType(GradientDrawable.SWEEP_GRADIENT)
        }
        if (strokeWidth != null && stroke != null) {
            setStroke(strokeWidth, stroke)
        }
        setShape(GradientDrawable.RING)
    }
}

fun rotate(
    fromDegrees: Float,
    toDegrees: Float,
    drawable: Drawable
): RotateDrawable {
    // The angle follows the level: from 0 to 360, level 2500 gives 90 degrees.
    return RotateDrawable().apply {
        setFromDegrees(fromDegrees)
        setToDegrees(toDegrees)
        setDrawable(drawable)
    }
}

fun selector(vararg items: DrawableItem): StateListDrawable {
    return StateListDrawable().apply {
        // StateListDrawable picks the first matching entry in the order added, so a wildcard item
        // shadows every item after it.
        items.forEach { item ->
            addState(item.state?.let { setOf(it).toIntArray() } ?: StateSet.WILD_CARD, item.drawable)
        }
    }
}

fun solid(@ColorInt color: Int): GradientDrawable {
    return GradientDrawable().apply {
        // No shape is set, so GradientDrawable's default rectangle is used.
        setColor(color)
    }
}
