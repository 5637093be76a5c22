/*
 * Maps a stored string key to one of two top bar scroll behaviors.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log

sealed class ArticleViewTopBarScrollBehavior {
    object AlwaysVisible : ArticleViewTopBarScrollBehavior() {
        const val KEY = "always_visible"
    }

    object ShrinkAndHideControlsOnScroll : ArticleViewTopBarScrollBehavior() {
        const val KEY = "shrink_and_hide_controls_on_scroll"
    }

    companion object {
        /**
         * Null falls back to AlwaysVisible silently, and any other unknown key also gives
         * AlwaysVisible but logs a warning, so parsing never fails.
         */
        fun parse(kind: String?): ArticleViewTopBarScrollBehavior = when (kind) {
            AlwaysVisible.KEY -> AlwaysVisible
            ShrinkAndHideControlsOnScroll.KEY -> ShrinkAndHideControlsOnScroll
            null -> AlwaysVisible
            else -> {
                Log.warn("Unknown ArticleViewTopBarScrollBehavior value: $kind")
                AlwaysVisible
            }
        }
    }
}
