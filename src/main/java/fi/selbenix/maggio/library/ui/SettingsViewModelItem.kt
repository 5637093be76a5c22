package fi.selbenix.maggio.library.ui

import android.text.SpannableString

/**
 * The non-data class fields in this sealed class are not part of the subclasses' hash code and equals.
 */
sealed class SettingsViewModelItem(
    val itemType: SettingsItemType
) {

    /**
     * Each subclass fixes its own itemType, so items of different subclasses are never equal even
     * though itemType is outside equals.
     */
    data class ButtonGroup(
        val title: String?,
        val items: List<SettingsButtonItem>,
        val description: String?,
        val uiConfig: UiConfig? = null
    ) : SettingsViewModelItem(SettingsItemType.BUTTON_GROUP)

    data class Toggle(
        val title: String,
        val description: String,
        val toggleStrings: List<String>,
        val selectedIndex: Int,
        val toggleType: ToggleType,
        val uiConfig: UiConfig? = null
    ) : SettingsViewModelItem(SettingsItemType.TOGGLE)

    /**
     * The button is filled in by default, so callers usually pass only the text.
     */
    data class AppVersion(
        val text: SpannableString,
        val button: SettingsButton.AppVersion = SettingsButton.AppVersion()
    ) : SettingsViewModelItem(SettingsItemType.APP_VERSION)
}
