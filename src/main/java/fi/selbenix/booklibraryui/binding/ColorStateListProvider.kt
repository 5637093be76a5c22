/*
 * Builds color state lists for data binding layouts from ColorProvider colors, one getter per kind
 * of button or label. Each getter creates a new list through ColorStateListBuilder, adding
 * state-specific entries first and a null-state entry last as the fallback. A negative attribute
 * such as -state_enabled matches views lacking that state, so it selects the disabled look.
 */
package fi.selbenix.booklibraryui.binding

import android.content.res.ColorStateList
import androidx.databinding.BaseObservable
import fi.selbenix.common.utils.ColorStateListBuilder

/**
 * This object is the constants and calculations to be used with the data binding layout files.
 */

object ColorStateListProvider : BaseObservable() {
    fun getAudiobooksTotalTimeRemaining(): ColorStateList {
        return ColorStateListBuilder.build {
            // Example: a disabled view gets the dark tint and an enabled one the main tint.
            addState(-android.R.attr.state_enabled, ColorProvider.playerDarkTintColor)
            addState(null, ColorProvider.playerMainTintColor)
        }
    }

    fun getButtonTitle(): ColorStateList {
        return ColorStateListBuilder.build {
            addState(android.R.attr.state_pressed, ColorProvider.bookDetailsTextColor)
            // Pressed is listed before disabled, so a view reporting both states would take the
            // pressed color, assuming the builder keeps insertion order.
            addState(-android.R.attr.state_enabled, ColorProvider.buttonDisabledColor)
            addState(null, ColorProvider.bookDetailsTextColor)
        }
    }

    fun getReviewButtonTitle(): ColorStateList {
        return ColorStateListBuilder.build {
            // Pressed uses the review background color as the text color, while the enabled
            // default shares the plain button's text color.
            addState(android.R.attr.state_pressed, ColorProvider.bookDetailsReviewBackgroundColor)
            addState(-android.R.attr.state_enabled, ColorProvider.buttonDisabledColor)
            addState(null, ColorProvider.bookDetailsTextColor)
        }
    }

    fun getTabBar(): ColorStateList {
        return ColorStateListBuilder.build {
            // Selected tabs get the selected tint; every other tab falls through to the unselected
            // one.
            addState(android.R.attr.state_selected, ColorProvider.tabBarTintSelectedColor)
            addState(null, ColorProvider.tabBarTintUnselectedColor)
        }
    }

    fun getEmptyLibraryTitle(): ColorStateList {
        return ColorStateListBuilder.build {
            addState(android.R.attr.state_pressed, ColorProvider.emptyLibraryButtonBackgroundColor)
            addState(null, ColorProvider.emptyLibraryButtonTextColor)
        }
    }

    fun getEditModeDelete(): ColorStateList {
        return ColorStateListBuilder.build {
            addState(android.R.attr.state_pressed, ColorProvider.libraryEditModeDeleteButtonTextPressedColor)
            addState(-android.R.attr.state_enabled, ColorProvider.libraryEditModeDeleteButtonTextDisabledColor)
            addState(null, ColorProvider.libraryEditModeDeleteButtonTextDefaultColor)
        }
    }

    fun getEditModeSelectAll(): ColorStateList {
        return ColorStateListBuilder.build {
            addState(android.R.attr.state_pressed, ColorProvider.libraryEditModeSelectAllButtonTextPressedColor)
            addState(-android.R.attr.state_enabled, ColorProvider.libraryEditModeSelectAllButtonTextDisabledColor)
            addState(null, ColorProvider.libraryEditModeSelectAllButtonTextDefaultColor)
        }
    }
}
