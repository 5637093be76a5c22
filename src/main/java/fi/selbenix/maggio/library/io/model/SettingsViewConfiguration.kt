/*
 * Gson model of the settings page look and its extra button groups. The top-level and
 * DisplayConfig fields default to null, so a missing key leaves its part null.
 * ToggleDisplayConfig, Colors and ExtraGroup declare their fields without defaults, apart from
 * buttonDisplayConfig.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.FontConfig
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig

/**
 * The look of the settings page and its extra button groups (app config "settings_view").
 */
data class SettingsViewConfiguration(
    @SerializedName("display_config")
    val displayConfig: DisplayConfig? = null,
    @SerializedName("extra_groups")
    val extraGroups: List<ExtraGroup>? = null,
) {
    /**
     * Looks are keyed by button or toggle name, so looking up a name that is not in the map gives
     * null.
     */
    data class DisplayConfig(
        /** Button looks by button ("sign_in", "restore_purchases", …). */
        @SerializedName("buttons")
        val buttons: Map<String, ButtonDisplayConfig>? = null,
        /** Toggle looks by toggle ("data_storage"). */
        @SerializedName("toggles")
        val toggles: Map<String, ToggleDisplayConfig>? = null,
        @SerializedName("groups_title_font")
        val groupsTitleFont: FontConfig? = null,
        @SerializedName("colors")
        val colors: Colors? = null,
    )

    data class ToggleDisplayConfig(
        @SerializedName("font")
        val font: FontConfig,
        @SerializedName("selection_color")
        val selectionColor: ColorGroup,
    )

    /**
     * All five page colours are declared non-null with no default, so a "colors" object is
     * expected to carry each of them.
     */
    data class Colors(
        @SerializedName("groups_title")
        val groupsTitle: ColorGroup,
        @SerializedName("help_text")
        val helpText: ColorGroup,
        @SerializedName("groups_background")
        val groupsBackground: ColorGroup,
        @SerializedName("groups_border")
        val groupsBorder: ColorGroup,
        @SerializedName("background")
        val background: ColorGroup,
    )

    /**
     * One extra titled group of settings buttons; its own buttonDisplayConfig is optional and may
     * be null.
     */
    data class ExtraGroup(
        @SerializedName("title")
        val title: String,
        @SerializedName("buttons")
        val buttons: List<SettingsViewButton>,
        @SerializedName("button_display_config")
        val buttonDisplayConfig: ButtonDisplayConfig? = null,
    )
}
