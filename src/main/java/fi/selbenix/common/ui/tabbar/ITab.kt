package fi.selbenix.common.ui.tabbar

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/** One tab of a TabBarController: its id, its title and icon, and the fragment at its root. */
interface ITab {
    /** Unique among the tabs of one tab bar; used as the menu item id. */
    val id: Int

    /** Title and icon from resources; used when localInfo is null. */
    val identifierInfo: IdentifierInfo?

    /** Title and icon given as values. */
    val localInfo: LocalInfo?

    fun fragment(): Fragment

    data class IdentifierInfo(@StringRes val titleId: Int, @DrawableRes val iconId: Int)

    data class LocalInfo(val title: String, val icon: Drawable)
}
