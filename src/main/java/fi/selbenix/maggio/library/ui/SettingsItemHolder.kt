/*
 * Ties the settings list rows to their view bindings: each holder subclass keeps the binding whose
 * root becomes its item view, and the button group also keeps one binding per button. A helper
 * builds the rounded, outlined row backgrounds.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.databinding.MViewExtraSettingsCardBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemAppVersionBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemButtonBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemToggleBinding

/**
 * The view holders of the settings rows.
 */
sealed class SettingsItemHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
    class AppVersion(val binding: SettingsItemAppVersionBinding) : SettingsItemHolder(binding.root)

    class Toggle(val binding: SettingsItemToggleBinding) : SettingsItemHolder(binding.root)

    class ButtonGroup(
        val binding: MViewExtraSettingsCardBinding,
        val items: List<SettingsItemButtonBinding>,
    ) : SettingsItemHolder(binding.root)
}

/**
 * A rounded rectangle filled with [color] and outlined with [strokeColor].
 */
fun createRoundBorderBackground(radius: Float, color: Int, strokeWidth: Float, strokeColor: Int): Drawable =
    GradientDrawable().apply {
        cornerRadius = radius
        setColor(color)
        // toInt truncates the stroke width to whole pixels, so 1.8 gives a 1 px outline, while the
        // corner radius keeps its fraction.
        setStroke(strokeWidth.toInt(), strokeColor)
    }
