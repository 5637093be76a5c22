@file:JvmName("CompatUtilsKt")

package fi.selbenix.common.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

@JvmOverloads
fun Resources.getDrawableCompat(
    id: Int,
    theme: Resources.Theme? = null
): Drawable? {
    return ResourcesCompat.getDrawable(this, id, theme)
}

/**
 * This returns null when the fragment is not added, because parentFragmentManager throws in that
 * case.
 */
object CompatUtils {
    @JvmStatic
    fun getCompatFragmentManager(fragment: Fragment): FragmentManager? =
        if (fragment.isAdded) fragment.parentFragmentManager else null
}
