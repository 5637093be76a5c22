/*
 * Turns theme-aware colors, an optional font and a title flag into styling for a Material bottom
 * navigation bar. Callers build it directly or through the nullable constructor, which fills gaps
 * with the companion defaults, then call configureBottomTabBar on a view. That call resolves each
 * ColorGroup against the view's context once and tints checked and unchecked items. It replaces
 * the background with a drawable that paints a fill and a top separator line, then either hides
 * titles or applies a typeface loaded from the current asset pack.
 */
package fi.selbenix.maggio.library.ui.config

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.shape.MaterialShapeDrawable

import fi.selbenix.common.Helpers
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack

class BottomTabBarConfiguration(
    val backgroundColor: ColorGroup,
    val activeColor: ColorGroup,
    val inactiveColor: ColorGroup,
    private val fontName: String?,
    val fontSize: Float,
    val separatorBarColor: ColorGroup,
    val hideTitles: Boolean,
) {

    // Missing values fall back to the defaults
    constructor(
        backgroundColor: ColorGroup?,
        activeColor: ColorGroup?,
        inactiveColor: ColorGroup?,
        fontName: String?,
        fontSize: Float?,
        separatorBarColor: ColorGroup?,
        hideTitles: Boolean?,
    ) : this(
        backgroundColor ?: DEFAULT_BACKGROUND_COLOR,
        activeColor ?: DEFAULT_ACTIVE_COLOR,
        inactiveColor ?: DEFAULT_INACTIVE_COLOR,
        fontName,
        fontSize ?: 11f,
        separatorBarColor ?: DEFAULT_SEPARATOR_COLOR,
        hideTitles ?: false
    )

    companion object {
        // White bar, near-black active items, grey inactive ones, a light grey top line.
        private val DEFAULT_BACKGROUND_COLOR = ColorGroup(0xFF121212.toInt(), 0xFFFFFFFF.toInt())
        private val DEFAULT_ACTIVE_COLOR = ColorGroup(0xFFFFFFFF.toInt(), 0xFF111111.toInt())
        private val DEFAULT_INACTIVE_COLOR = ColorGroup(0xFF8A8A8A.toInt(), 0xFF8A8A8A.toInt())
        private val DEFAULT_SEPARATOR_COLOR = ColorGroup(0xFF333333.toInt(), 0xFFDDDDDD.toInt())

        fun defaultConfig() = BottomTabBarConfiguration(
            backgroundColor = DEFAULT_BACKGROUND_COLOR,
            activeColor = DEFAULT_ACTIVE_COLOR,
            inactiveColor = DEFAULT_INACTIVE_COLOR,
            fontName = null,
            fontSize = 11f,
            separatorBarColor = DEFAULT_SEPARATOR_COLOR,
            hideTitles = false
        )
    }

    /**
     * Read from the provider on every access, so the font lookup uses whichever asset pack is
     * current when configureBottomTabBar runs.
     */
    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack

    /**
     * Falls back to the default bold typeface when no font name was given, no asset pack is
     * available, or the pack has no file for that name.
     */
    private fun typeFace(): Typeface {
        val fontName = fontName ?: return Typeface.DEFAULT_BOLD
        val fontFile = assetPack?.fontFile(fontName) ?: return Typeface.DEFAULT_BOLD
        return Typeface.createFromFile(fontFile)
    }

    fun configureBottomTabBar(tabBar: BottomNavigationView) {
        // The checked spec comes first, so selected items get the active color and every other
        // item matches the negated spec and gets the inactive one.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked)
        )
        val colors = intArrayOf(
            activeColor.colorForCurrentTheme(tabBar.context),
            inactiveColor.colorForCurrentTheme(tabBar.context)
        )
        val colorStateList = ColorStateList(states, colors)
        tabBar.itemIconTintList = colorStateList
        tabBar.itemTextColor = colorStateList

        // Both paint colors are fixed in init, so a later theme switch takes effect only after
        // configureBottomTabBar runs again.
        tabBar.background = object : MaterialShapeDrawable() {
            private val backgroundPaint = Paint()
            private val separatorPaint = Paint()
            private val separatorHeight = 1f

            init {
                backgroundPaint.color = backgroundColor.colorForCurrentTheme(tabBar.context)
                separatorPaint.color = separatorBarColor.colorForCurrentTheme(tabBar.context)
            }

            override fun draw(canvas: Canvas) {
                canvas.drawRect(bounds, backgroundPaint)
                // The separator is drawn over the top edge of the background fill; its height is
                // one dp converted to pixels and truncated, so 2.6 px becomes 2.
                canvas.drawRect(Rect(
                    bounds.left,
                    bounds.top,
                    bounds.right,
                    bounds.top + Helpers.convertDpToPixels(tabBar.context, separatorHeight).toInt()
                ), separatorPaint)
            }
        }

        // When titles are hidden, no font is loaded.
        if (hideTitles) {
            tabBar.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_UNLABELED
        } else {
            setTabBarFont(tabBar, typeFace(), fontSize)
        }
    }
}
