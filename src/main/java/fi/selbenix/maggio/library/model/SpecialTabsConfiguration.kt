package fi.selbenix.maggio.library.model

/**
 * Title and pinning (TabConfiguration.PINNING_*) of a built-in tab.
 */
data class SpecialTabConfig(
    val title: String?,
    val pinning: Int?,
)

/**
 * The built-in tabs of a tab group: edition bookmarks, downloaded editions and settings.
 */
data class SpecialTabsConfiguration(
    val bookmarks: SpecialTabConfig? = null,
    val downloads: SpecialTabConfig? = null,
    val settings: SpecialTabConfig? = null,
)
