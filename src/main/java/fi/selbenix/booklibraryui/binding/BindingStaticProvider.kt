/*
 * Binding adapters that let layout expressions set tints, tab colors and bottom navigation fonts
 * on standard and Material views. Each adapter is static so generated binding code can call it
 * directly. All but the font adapter pass their value straight to one view setter, while the font
 * adapter walks the view's whole subtree through a private recursive helper. Int colors are
 * wrapped with ColorStateList.valueOf, which gives the same color in every state.
 */
package fi.selbenix.booklibraryui.binding

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.iterator
import androidx.databinding.BindingAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.common.extensions.setDrawableTintColorFromInt
import fi.selbenix.common.extensions.setTintColorFromInt

/**
 * This object is a place to host helper functions for easier Databinding use.
 */

object BindingStaticProvider {
    @JvmStatic
    @BindingAdapter("iconTint")
    fun setImageViewTint(view: ImageView, tintColor: Int) {
        view.setTintColorFromInt(tintColor)
    }

    @JvmStatic
    @BindingAdapter("android:progressBackgroundTint")
    fun setProgressBackgroundTint(view: ProgressBar, color: Int) {
        view.progressBackgroundTintList = ColorStateList.valueOf(color)
    }

    @JvmStatic
    @BindingAdapter("android:indeterminateTint")
    fun setProgressIndeterminateTint(view: ProgressBar, color: Int) {
        view.indeterminateTintList = ColorStateList.valueOf(color)
    }

    @JvmStatic
    @BindingAdapter("android:thumbTint")
    fun setSeekBarThumbTint(view: SeekBar, color: Int) {
        view.thumbTintList = ColorStateList.valueOf(color)
    }

    /**
     * Binding a ColorStateList to android:src tints the current image through imageTintList and
     * leaves the drawable itself unchanged.
     */
    @JvmStatic
    @BindingAdapter("android:src")
    fun setImageViewStateTint(view: ImageView, colorStateList: ColorStateList) {
        view.imageTintList = colorStateList
    }

    @JvmStatic
    @BindingAdapter("tabIndicatorColor")
    fun setTabIndicatorColor(view: TabLayout, color: Int) {
        view.setSelectedTabIndicatorColor(color)
    }

    @JvmStatic
    @BindingAdapter("tabTextColor")
    fun setTabTextColor(view: TabLayout, color: Int) {
        // A single-color list makes selected and unselected tab labels the same color.
        view.setTabTextColors(ColorStateList.valueOf(color))
    }

    @JvmStatic
    @BindingAdapter("richieBottomNavigationViewTypeface")
    fun setRichieBottomNavigationViewTypeface(
        view: BottomNavigationView,
        typeface: Typeface?
    ) {
        // A null typeface, such as an unset binding value, leaves the existing fonts in place.
        if (typeface != null) {
            setTabBarFont(view, typeface)
        }
    }

    @JvmStatic
    @BindingAdapter("richieBottomNavigationViewItemIconTextColor")
    fun setBottomNavigationViewItemIconTextColor(
        view: BottomNavigationView,
        colorStateList: ColorStateList
    ) {
        // This sets only the item label colors; icon tint is set separately by the next adapter.
        view.itemTextColor = colorStateList
    }

    @JvmStatic
    @BindingAdapter("richieBottomNavigationViewItemIconTint")
    fun setBottomNavigationViewItemIconTint(
        view: BottomNavigationView,
        colorStateList: ColorStateList
    ) {
        view.itemIconTintList = colorStateList
    }

    @JvmStatic
    @BindingAdapter("android:drawableTint")
    fun setDrawableTint(view: Button, tintColor: Int)  {
        view.setDrawableTintColorFromInt(tintColor)
    }

    /**
     * Walks the subtree depth first and sets the typeface on each TextView at any depth. Nested
     * groups recurse, and views that are neither a group nor a TextView are skipped.
     */
    private fun setTabBarFont(v: View, typeface: Typeface) {
        if (v is ViewGroup) {
            for (child in v) {
                setTabBarFont(child, typeface)
            }
        } else if (v is TextView) {
            v.typeface = typeface
        }
    }
}
