package fi.selbenix.maggio.library.ui.config

import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Sets the typeface and size (sp) of every title of the bottom tab bar.
 */
fun setTabBarFont(tabBar: BottomNavigationView, typeface: Typeface, size: Float) {
    fun apply(view: View) {
        when (view) {
            is TextView -> {
                view.typeface = typeface
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            }
            is ViewGroup -> for (index in 0 until view.childCount) apply(view.getChildAt(index))
        }
    }
    apply(tabBar)
}
