package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

/**
 * How the titles of the top bar look; [article] and [section] give the letter case of article and
 * section titles.
 */
data class TitleConfig(
    val font: String,
    val size: Float,
    val colorGroup: ColorGroup,
    val article: CaseConfig? = null,
    val section: CaseConfig? = null,
) {
    data class CaseConfig(val case: CaseMode)
}

/**
 * The image (from the asset pack) and tint of one top bar button.
 */
data class TopBarButtonConfig(
    val asset: String,
    val colorGroup: ColorGroup?,
)

/**
 * The two images of a toggle button of the top bar.
 */
data class TopBarToggleButtonConfig(
    val selected: TopBarButtonConfig,
    val unselected: TopBarButtonConfig,
)

/**
 * The top bar of the app (app config "top_bar"). Sizes are in dp; the button lists name the
 * buttons ("Search", "Notifications", "Settings", "Downloads") shown on section fronts.
 */
data class TopBarConfig(
    val backgroundColor: ColorGroup? = null,
    val backButtonColor: ColorGroup? = null,
    val titleConfig: TitleConfig? = null,
    val logoWidth: Float? = null,
    val logoBarHeight: Float? = null,
    val logoBarButtonAlignment: TopBarButtonAlignment? = null,
    val buttonWidth: Float? = null,
    val buttonSpacing: Float? = null,
    val searchConfig: SearchConfig? = null,
    val settingsConfig: TopBarButtonConfig? = null,
    val notificationsConfig: TopBarButtonConfig? = null,
    val downloadsConfig: TopBarButtonConfig? = null,
    val shareArticleConfig: TopBarButtonConfig? = null,
    val bookmarkConfig: TopBarToggleButtonConfig? = null,
    val buttons: List<String>? = null,
)

/**
 * The buttons shown on the top bar of the section fronts: the configured list, else one button for
 * each configured button image.
 */
fun TopBarConfig?.frontSectionButtons(): List<String> {
    val config = this ?: return emptyList()
    config.buttons?.let { return it }
    return listOfNotNull(
        "Search".takeIf { config.searchConfig != null },
        "Downloads".takeIf { config.downloadsConfig != null },
        "Notifications".takeIf { config.notificationsConfig != null },
        "Settings".takeIf { config.settingsConfig != null },
    )
}

@JvmName("frontSectionButtonsOf")
fun frontSectionButtons(config: TopBarConfig?): List<String> = config.frontSectionButtons()
