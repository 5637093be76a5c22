package fi.selbenix.maggio.library.ui

import android.content.res.ColorStateList
import android.graphics.Typeface
import fi.selbenix.common.appconfig.ColorGroup

/**
 * The kinds of rows of the settings page. BUTTON_GROUP comes last: a group's view type is its
 * ordinal plus its number of buttons.
 */
enum class SettingsItemType {
    TOGGLE,
    APP_VERSION,
    BUTTON_GROUP,
}

enum class ToggleType {
    STORAGE_SELECTION,
}

/**
 * A row of a settings button group: a button or a progress bar.
 */
sealed interface SettingsButtonItem

/**
 * A progress bar (0-100) with a button that cancels the work.
 */
data class SettingsButtonProgress(
    val progress: Int,
    val cancelButton: SettingsButton,
) : SettingsButtonItem

/**
 * A button of the settings page, by what it does.
 */
sealed class SettingsButton : SettingsButtonItem {
    abstract val title: String
    abstract val uiConfig: ButtonUiConfig?
    abstract val isEnabled: Boolean

    data class SignIn(override val title: String, override val uiConfig: ButtonUiConfig?, override val isEnabled: Boolean = true) : SettingsButton()

    data class SignOut(override val title: String, override val uiConfig: ButtonUiConfig?, override val isEnabled: Boolean = true) : SettingsButton()

    data class Register(override val title: String, override val uiConfig: ButtonUiConfig?, override val isEnabled: Boolean = true) : SettingsButton()

    data class RestorePurchases(override val title: String, override val uiConfig: ButtonUiConfig?, override val isEnabled: Boolean = true) : SettingsButton()

    data class StartOfflineNewsDownload(override val title: String, override val uiConfig: ButtonUiConfig?, override val isEnabled: Boolean = true) : SettingsButton()

    data class DeleteNewsCache(override val title: String, override val uiConfig: ButtonUiConfig?, override val isEnabled: Boolean = true) : SettingsButton()

    data class CancelNewsDownload(override val title: String, override val uiConfig: ButtonUiConfig?, override val isEnabled: Boolean = true) : SettingsButton()

    data class DisplaySettings(override val title: String, override val uiConfig: ButtonUiConfig?, override val isEnabled: Boolean = true) : SettingsButton()

    data class ManagePushNotifications(override val title: String, override val uiConfig: ButtonUiConfig?, override val isEnabled: Boolean = true) : SettingsButton()

    data class ManagePrivacyPolicyConsent(override val title: String, override val uiConfig: ButtonUiConfig?, override val isEnabled: Boolean = true) : SettingsButton()

    data class SendDebugInfo(override val title: String, override val uiConfig: ButtonUiConfig?, override val isEnabled: Boolean = true) : SettingsButton()

    data class ShowDebugInfo(override val title: String, override val uiConfig: ButtonUiConfig?, override val isEnabled: Boolean = true) : SettingsButton()

    data class OpenDevelopmentScreen(override val title: String, override val uiConfig: ButtonUiConfig?, override val isEnabled: Boolean = true) : SettingsButton()

    data class Asset(override val title: String, override val uiConfig: ButtonUiConfig?, val asset: String, override val isEnabled: Boolean = true) : SettingsButton()

    data class ExternalUrl(override val title: String, override val uiConfig: ButtonUiConfig?, val url: String, override val isEnabled: Boolean = true) : SettingsButton()

    data class DeleteAccount(override val title: String, override val uiConfig: ButtonUiConfig?, val urlTemplate: String, override val isEnabled: Boolean = true) : SettingsButton()

    /**
     * The app version row; a tap opens the legal notices.
     */
    data class AppVersion(override val title: String = "", override val uiConfig: ButtonUiConfig? = null, override val isEnabled: Boolean = true) : SettingsButton()
}

/**
 * The look of a settings button.
 */
data class ButtonUiConfig(
    val font: UiConfig.Font,
    val textColor: ColorStateList,
    val background: SettingsBackgroundConfig,
    val isAllCaps: Boolean,
)

/**
 * The look of the settings rows; null values keep the look of the layout.
 */
data class UiConfig(
    val titleFont: Font?,
    val titleColor: Int?,
    val footerTextColor: Int?,
    val cardBackground: SettingsBackgroundConfig?,
    val toggleFont: Font?,
    val toggleSelectionColor: Int?,
) {
    data class Font(val typeface: Typeface, val size: Float)
}

/**
 * The rows of the settings page and their default look.
 */
class SettingsViewModel(
    val items: List<SettingsViewModelItem>,
    val backgroundColor: ColorGroup?,
    val uiDefaults: UiConfig,
)

/**
 * A new settings model, or the earlier one with the rows at updatedIndexes changed.
 */
sealed class SettingsViewModelResult {
    abstract val viewModel: SettingsViewModel

    class New(override val viewModel: SettingsViewModel) : SettingsViewModelResult()

    class Updated(override val viewModel: SettingsViewModel, val updatedIndexes: List<Int>) : SettingsViewModelResult()
}
