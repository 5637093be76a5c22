/*
 * Builds the ordered list of items for a settings screen from a user profile, the login state and
 * the news-cache status. createSettingsViewModel first asks updatedViewModelFromDynamicData
 * whether the previous model can be patched; that happens only while a news download is showing
 * progress, and then only the news-download group is replaced. Otherwise every item builder runs
 * in a fixed order, each returning null when its feature is off, and the surviving items are
 * wrapped in a new SettingsViewModel. Buttons are styled through buttonUiConfig, which uses a
 * per-key display config when one exists and otherwise falls back to colours from the UI
 * configuration. The storage toggle is the only suspending builder, because it reads free disk
 * space on the file-system executor.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue

import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.withExecutorContext
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.ColorStateListBuilder
import fi.selbenix.common.utils.richieSdkGitCommitHash
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.io.model.SettingsViewButton
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.UiStringHelper

import java.io.File
import java.util.Locale

import kotlin.math.roundToInt

// region Signing In or Out

private fun signInOrOutItem(
    context: Context,
    profile: UserProfile,
    loginStateProvider: LoginStateProvider?,
    localeContext: LocaleContext,
): SettingsViewModelItem.ButtonGroup? {
    // With login disabled the whole sign-in group is left out, rather than shown without buttons.
    if (!profile.isUserLoginEnabled) return null

    // Comparing with true treats a null provider the same as a logged-out user.
    if (loginStateProvider?.isUserLoggedIn() == true) {
        return SettingsViewModelItem.ButtonGroup(
            title = loginStateProvider.userName,
            items = listOf(
                SettingsButton.SignOut(
                    title = localeContext.getString(R.string.ui_sign_out_button_title),
                    uiConfig = buttonUiConfig("sign_in", context, profile),
                ),
            ),
            description = null,
        )
    } else {
        // The sign-in button always comes first. Register is appended only when a registration URL
        // is configured; the lambda only checks that the URL exists and does not pass it to the
        // button.
        val signInOrRegisterButtons = mutableListOf<SettingsButton>()
        signInOrRegisterButtons.add(
            SettingsButton.SignIn(
                title = localeContext.getString(R.string.ui_sign_in_button_title),
                uiConfig = buttonUiConfig("sign_in", context, profile),
            ),
        )
        profile.appConfig?.registrationUrl?.let {
            signInOrRegisterButtons.add(
                SettingsButton.Register(
                    title = localeContext.getString(R.string.ui_register_button_title),
                    uiConfig = buttonUiConfig("register", context, profile),
                ),
            )
        }

        // The group title comes from UiStringHelper, not from a single string resource.
        return SettingsViewModelItem.ButtonGroup(
            title = UiStringHelper.getSignInTitle(localeContext, profile),
            items = signInOrRegisterButtons,
            description = null,
        )
    }
}

// endregion

// region Purchases

private fun purchasesItem(
    context: Context,
    profile: UserProfile,
    localeContext: LocaleContext,
): SettingsViewModelItem.ButtonGroup? {
    // Restore-purchases appears only when in-app purchases are enabled for the profile.
    if (!profile.isIapEnabled) return null
    return SettingsViewModelItem.ButtonGroup(
        title = localeContext.getString(R.string.ui_purchases_card_title),
        items = listOf(
            SettingsButton.RestorePurchases(
                title = localeContext.getString(R.string.ui_restore_button_title),
                uiConfig = buttonUiConfig("store", context, profile),
            ),
        ),
        description = null,
    )
}

// endregion

// region Storage Location

private suspend fun dataStorageToggleItem(
    context: Context,
    profile: UserProfile,
    localeContext: LocaleContext,
    defaultUiConfig: UiConfig,
): SettingsViewModelItem.Toggle? {
    // freeSpace is in bytes, and dividing by 1024 three times gives GiB with two decimals.
    // Locale.US keeps the decimal point a dot. For example, 5368709120 bytes gives "5.00".
    fun formattedFreeSpaceInGigabytes(file: File): String =
        "%.2f".format(Locale.US, file.freeSpace / 1024.0 / 1024.0 / 1024.0)

    // Free space is read on the file system executor; no toggle without an SD card
    val freeSpaceLabels = withExecutorContext(ExecutorPool.fsExecutor) {
        // If there is no SD card directory the lambda yields null, and the elvis operator below
        // makes the whole function return null, so no storage toggle is shown.
        val sdCardDir = StorageOption.sdCardFilesDir(context) ?: return@withExecutorContext null
        Pair(
            formattedFreeSpaceInGigabytes(context.filesDir),
            formattedFreeSpaceInGigabytes(sdCardDir),
        )
    } ?: return null
    // Internal storage comes first and the SD card second, matching the argument order of the
    // description format string.
    val formatArgs = arrayOf(freeSpaceLabels.first, freeSpaceLabels.second)

    // selectedIndex is the enum ordinal, so the StorageLocation order must match toggleStrings:
    // index 0 is internal and 1 is external.
    return SettingsViewModelItem.Toggle(
        title = localeContext.getString(R.string.ui_data_storage_title),
        toggleStrings = listOf(
            localeContext.getString(R.string.ui_data_storage_internal),
            localeContext.getString(R.string.ui_data_storage_external),
        ),
        description = localeContext.getString(R.string.ui_data_storage_description, *formatArgs),
        selectedIndex = profile.storageLocation.ordinal,
        toggleType = ToggleType.STORAGE_SELECTION,
        uiConfig = defaultUiConfig.takeIf {
            // uiConfig stays null unless a "data_storage" toggle display config exists. That same
            // lookup is repeated below, which is why the !! there cannot fail.
            profile.settingsViewConfiguration?.displayConfig?.toggles?.get("data_storage") != null
        }?.let { defaultConfig ->
            val toggleDisplayConfig = profile.settingsViewConfiguration?.displayConfig?.toggles?.get("data_storage")
            // copy keeps every default field and overrides only the toggle font and the selection
            // colour. The defaults always have a null toggleFont.
            defaultConfig.copy(
                toggleFont = UiConfig.Font(
                    typeface = typeface(toggleDisplayConfig!!.font.name),
                    size = toggleDisplayConfig.font.size,
                ),
                toggleSelectionColor = toggleDisplayConfig.selectionColor.colorForCurrentTheme(context)
            )
        },
    )
}

// endregion

// region Download News

fun downloadNewsItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    newsCacheStatus: SettingsNewsCache.CachingStatus,
    cacheSizeInBytes: Long,
): SettingsViewModelItem.ButtonGroup? {
    // Returns null when there is no news cache config or manual caching is turned off.
    val newsCacheConfig = userProfile.appConfig?.newsCacheConfig?.takeIf {
        it.isManualCachingEnabled
    } ?: return null

    // Integer division turns bytes into whole MiB, rounding down. For example, 1572864 bytes gives
    // 1, and anything under 1 MiB shows as 0.
    val cacheSizeText = localeContext.getString(
        R.string.ui_news_download_cache_size,
        cacheSizeInBytes / 1024 / 1024
    )

    // When an explanation exists it is followed by a blank line and the size text. trimIndent
    // removes the shared indentation and the first and last blank lines.
    val description = newsCacheConfig.manualCachingExplanation?.let { explanation ->
        """
                $explanation

                $cacheSizeText
            """.trimIndent()
    } ?: cacheSizeText

    // Each status picks its buttons. Inactive shows start and delete, both enabled. IsCaching
    // shows a progress item with an enabled cancel button. IsCancelling shows the same with cancel
    // disabled. IsDeleting shows start and delete, both disabled. Progress is a fraction scaled to
    // a percentage, so 0.456 becomes 46. The progress item is placed first in the group because
    // updatedViewModelFromDynamicData finds the group by its first item.
    return SettingsViewModelItem.ButtonGroup(
        title = localeContext.getString(R.string.ui_news_download_title),
        items = when (newsCacheStatus) {
            is SettingsNewsCache.CachingStatus.Inactive -> listOf(
                SettingsButton.StartOfflineNewsDownload(
                    title = localeContext.getString(R.string.ui_news_download_start_download),
                    uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                    isEnabled = true,
                ),
                SettingsButton.DeleteNewsCache(
                    title = localeContext.getString(R.string.ui_news_download_delete_cache),
                    uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                    isEnabled = true,
                )
            )

            is SettingsNewsCache.CachingStatus.IsCaching -> listOf(
                SettingsButtonProgress(
                    progress = (newsCacheStatus.progress * 100.0).roundToInt(),
                    cancelButton = SettingsButton.CancelNewsDownload(
                        title = localeContext.getString(R.string.ui_news_download_stop),
                        uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                        isEnabled = true,
                    )
                )
            )

            is SettingsNewsCache.CachingStatus.IsCancelling -> listOf(
                SettingsButtonProgress(
                    progress = (newsCacheStatus.progress * 100.0).roundToInt(),
                    cancelButton = SettingsButton.CancelNewsDownload(
                        title = localeContext.getString(R.string.ui_news_download_stop),
                        uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                        isEnabled = false,
                    )
                )
            )

            is SettingsNewsCache.CachingStatus.IsDeleting -> listOf(
                SettingsButton.StartOfflineNewsDownload(
                    title = localeContext.getString(R.string.ui_news_download_start_download),
                    uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                    isEnabled = false,
                ),
                SettingsButton.DeleteNewsCache(
                    title = localeContext.getString(R.string.ui_news_download_delete_cache),
                    uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                    isEnabled = false,
                )
            )
            // CachingStatus is an open interface; statuses unknown here show no buttons.
            else -> emptyList()
        },
        description = when (newsCacheStatus) {
            is SettingsNewsCache.CachingStatus.Inactive -> description

            is SettingsNewsCache.CachingStatus.IsCaching -> cacheSizeText

            is SettingsNewsCache.CachingStatus.IsCancelling ->
                localeContext.getString(R.string.ui_news_download_stopping)

            is SettingsNewsCache.CachingStatus.IsDeleting ->
                localeContext.getString(R.string.ui_news_download_deleting)

            else -> cacheSizeText
        }
    )
}

// endregion

// region Display Settings

private fun displaySettingsItem(
    context: Context,
    profile: UserProfile,
    localeContext: LocaleContext
): SettingsViewModelItem.ButtonGroup? {
    // The display-settings button needs both user zoom adjustment and the editions SDK to be
    // enabled.
    if (!profile.showZoomAdjustToggle()) return null

    return SettingsViewModelItem.ButtonGroup(
        title = null,
        items = listOf(
            SettingsButton.DisplaySettings(
                title = localeContext.getString(R.string.ui_display_settings_button_title),
                uiConfig = buttonUiConfig("store", context, profile),
            )
        ),
        description = localeContext.getString(R.string.ui_display_settings_description),
    )
}

/**
 * The == true comparisons make a null appConfig count as disabled.
 */
private fun UserProfile.showZoomAdjustToggle(): Boolean =
    appConfig?.isUserZoomAdjustEnabled == true && appConfig?.isEditionsSdkEnabled == true

// endregion

// region Push Notifications

private fun pushNotificationsItem(
    context: Context,
    profile: UserProfile,
    localeContext: LocaleContext,
): SettingsViewModelItem.ButtonGroup? {
    // Shown only if at least one topic has a name. A null configuration or a null topic list
    // counts as having none.
    if (!profile.pushNotificationsConfiguration.hasUserVisibleTopics()) return null
    return SettingsViewModelItem.ButtonGroup(
        title = localeContext.getString(R.string.ui_push_notifications_title),
        items = listOf(
            SettingsButton.ManagePushNotifications(
                title = localeContext.getString(R.string.ui_manage_push_notifications),
                uiConfig = buttonUiConfig("push_notification_settings", context, profile),
            ),
        ),
        description = null,
    )
}

private fun PushNotificationsConfiguration?.hasUserVisibleTopics(): Boolean =
    this?.topics?.any { it.name != null } == true

// endregion

// region Privacy Policy Consent

private fun privacyPolicyConsentItem(context: Context, profile: UserProfile): SettingsViewModelItem.ButtonGroup? {
    // The group exists only when consent UI config is present. Its title and button text come
    // straight from that config, not from localized resources.
    val consentConfig = profile.appConfig?.consentUIConfig ?: return null

    return SettingsViewModelItem.ButtonGroup(
        title = consentConfig.title,
        items = listOf(
            SettingsButton.ManagePrivacyPolicyConsent(
                title = consentConfig.changeButtonTitle,
                uiConfig = buttonUiConfig("privacy_policy_consent", context, profile),
            ),
        ),
        description = null,
    )
}

// endregion

// region Development Tools (Alpha Builds Only)

private fun alphaBuildItem(
    context: Context,
    localeContext: LocaleContext,
    profile: UserProfile,
): SettingsViewModelItem.ButtonGroup? {
    // The debug and development group is built only in alpha builds.
    if (!AlphaBuildSettings.isAlphaBuild) return null

    val items = mutableListOf<SettingsButton>()
    items.add(
        SettingsButton.SendDebugInfo(
            title = localeContext.getString(R.string.ui_send_debug_info_button),
            uiConfig = buttonUiConfig("store", context, profile),
        ),
    )
    items.add(
        SettingsButton.ShowDebugInfo(
            title = localeContext.getString(R.string.ui_show_debug_info_button),
            uiConfig = buttonUiConfig("store", context, profile),
        ),
    )
    // The development-screen button is added only when its screen config is present. The two
    // debug-info buttons are always added.
    if (profile.appConfig?.settingsDevelopmentScreenConfig != null) {
        items.add(
            SettingsButton.OpenDevelopmentScreen(
                title = localeContext.getString(R.string.ui_development_tools),
                uiConfig = buttonUiConfig("store", context, profile),
            ),
        )
    }

    return SettingsViewModelItem.ButtonGroup(
        title = localeContext.getString(R.string.ui_alpha_build_settings),
        items = items,
        description = null,
    )
}

// endregion

// region App Version (Footer)

private fun appVersionItem(context: Context, localeContext: LocaleContext): SettingsViewModelItem? {
    // For example, versionName "1.2" with hash "abc" gives "Version 1.2 (abc)" on the first line
    // and the legal-notices text on the second.
    try {
        val appVersion = AndroidVersionUtils.packageInfo(context).versionName
        // A null result here means no hash suffix. The space after the version is still added, so
        // the first line then ends with a space.
        val sdkGitHash = richieSdkGitCommitHash().ifNotNullOrBlank()
        val sdkGitHashSuffix = if (sdkGitHash == null) "" else "($sdkGitHash)"
        val legalNotices = localeContext.getString(R.string.ui_legal_notices)
        val versionFull = "Version $appVersion $sdkGitHashSuffix\n$legalNotices"

        // The span starts one character before the legal notices, so it covers the newline as
        // well. For example, a 12-character version line plus "\n" plus a 13-character notice has
        // length 26, and the span runs from 12 to 26.
        val spanned = SpannableString(versionFull).apply {
            setSpan(
                UnderlineSpan(),
                length - legalNotices.length - 1,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        return SettingsViewModelItem.AppVersion(spanned)
    } catch (e: PackageManager.NameNotFoundException) {
        // If package info cannot be found, the error is logged and no version footer is shown.
        Log.error(e)
        return null
    }
}

// endregion

// region Extra Groups

private fun extraGroups(
    context: Context,
    profile: UserProfile,
    loginStateProvider: LoginStateProvider?,
): List<SettingsViewModelItem.ButtonGroup>? {
    // Each configured extra group becomes a ButtonGroup. A button is dropped if it is loggedInOnly
    // and the user is not logged in, if its type is UNKNOWN, or if it lacks the field its type
    // needs. Buttons use the group's buttonDisplayConfig when set, otherwise the UI-configuration
    // fallback. Returns null when no extra groups are configured.
    return profile.settingsViewConfiguration?.extraGroups?.map { group ->
        SettingsViewModelItem.ButtonGroup(
            title = group.title,
            items = group.buttons.mapNotNull { button ->
                if (button.loggedInOnly && loginStateProvider?.isUserLoggedIn() != true) return@mapNotNull null

                // This when has no else branch, so adding a new SettingsViewButton.Type requires
                // handling it here.
                when (button.type) {
                    SettingsViewButton.Type.UNKNOWN -> null
                    SettingsViewButton.Type.DELETE_ACCOUNT -> {
                        // A DELETE_ACCOUNT button without a URL template is skipped rather than
                        // shown.
                        val urlTemplate = button.urlTemplate ?: return@mapNotNull null
                        SettingsButton.DeleteAccount(
                            title = button.title,
                            uiConfig = group.buttonDisplayConfig?.let { buttonUiConfigFromDisplayConfig(context, it) }
                                ?: buttonUiConfigFromUiConfiguration(context, profile),
                            urlTemplate = urlTemplate
                        )
                    }
                    SettingsViewButton.Type.EXTERNAL_URL -> {
                        // An EXTERNAL_URL button without a URL is skipped.
                        val url = button.url ?: return@mapNotNull null
                        SettingsButton.ExternalUrl(
                            title = button.title,
                            uiConfig = group.buttonDisplayConfig?.let { buttonUiConfigFromDisplayConfig(context, it) }
                                ?: buttonUiConfigFromUiConfiguration(context, profile),
                            url = url
                        )
                    }
                    SettingsViewButton.Type.HTML_ASSET -> {
                        // An HTML_ASSET button without an asset is skipped.
                        val asset = button.asset ?: return@mapNotNull null
                        SettingsButton.Asset(
                            title = button.title,
                            uiConfig = group.buttonDisplayConfig?.let { buttonUiConfigFromDisplayConfig(context, it) }
                                ?: buttonUiConfigFromUiConfiguration(context, profile),
                            asset = asset
                        )
                    }
                }
            },
            description = null,
        )
    }?.filter {
        // Groups whose buttons were all filtered out are removed, so an empty card is never shown.
        it.items.isNotEmpty()
    }
}

// endregion

// region UI Configuration Helpers

private fun buttonUiConfig(key: String, context: Context, profile: UserProfile): ButtonUiConfig {
    // The key selects a per-button entry in displayConfig.buttons. If the key is missing, or any
    // part of the chain is null, the UI-configuration style is used instead.
    return profile.settingsViewConfiguration?.displayConfig?.buttons?.get(key)?.let {
        buttonUiConfigFromDisplayConfig(context, it)
    } ?: buttonUiConfigFromUiConfiguration(context, profile)
}

private fun buttonUiConfigFromDisplayConfig(
    context: Context,
    buttonDisplayConfig: ButtonDisplayConfig,
): ButtonUiConfig {
    // Font, colours and border come from the display config and are resolved for the current
    // theme. Corner radius and stroke width come from dimension resources in pixels.
    return ButtonUiConfig(
        font = UiConfig.Font(
            typeface = typeface(buttonDisplayConfig.font.name),
            size = buttonDisplayConfig.font.size
        ),
        textColor = ColorStateListBuilder.build {
            // Only one text colour is registered here, unlike the fallback style, which adds a
            // separate colour for the disabled state.
            addState(null, buttonDisplayConfig.textColor.colorForCurrentTheme(context))
        },
        background = SettingsBackgroundConfig(
            radius = context.resources.getDimension(R.dimen.m_button_corner_radius),
            color = buttonDisplayConfig.backgroundColor.colorForCurrentTheme(context),
            strokeWidth = context.resources.getDimension(R.dimen.m_button_stroke_width),
            strokeColor = buttonDisplayConfig.borderColor.colorForCurrentTheme(context)
        ),
        isAllCaps = buttonDisplayConfig.allCaps
    )
}

/**
 * Builds the default button style from the profile's UI colour configuration. It is used whenever
 * no display config applies.
 */
private fun buttonUiConfigFromUiConfiguration(context: Context, profile: UserProfile): ButtonUiConfig {
    val colors = profile.uiConfiguration.colorsConfiguration
    val defaultColorForEnabledState =
        colors.primaryButtonTextColor.colorForCurrentTheme(context)
    val defaultColorForDisabledState =
        colors.primaryButtonDisabledTextColor.colorForCurrentTheme(context)
    val tintColor = colors.primaryButtonTintColor.colorForCurrentTheme(context)
    val buttonBackgroundColor = colors.primaryButtonBackgroundColor.colorForCurrentTheme(context)
    return ButtonUiConfig(
        font = UiConfig.Font(
            typeface = Typeface.DEFAULT,
            size = TypedValue().apply {
                // getValue with resolveRefs true, followed by complexToFloat, returns the
                // dimension's number in its declared unit without converting to pixels. For
                // example, a 14sp dimension gives 14f.
                context.resources.getValue(R.dimen.button_default_text_size, this, true)
            }.let { TypedValue.complexToFloat(it.data) },
        ),
        textColor = ColorStateListBuilder.build {
            // This entry is added before the entry with no state. In a ColorStateList the first
            // matching spec wins, so putting it later would hide the disabled colour.
            addState(-android.R.attr.state_enabled, defaultColorForDisabledState)
            addState(null, defaultColorForEnabledState)
        },
        // Button style 0 is drawn as an outline, any other style as a filled button
        background = if (profile.uiConfiguration.getButtonStyle(false) == 0) {
            // Outline style: a transparent fill (colour 0) with a stroke in the tint colour.
            SettingsBackgroundConfig(
                radius = context.resources.getDimension(R.dimen.m_button_corner_radius),
                color = 0,
                strokeWidth = context.resources.getDimension(R.dimen.m_button_stroke_width),
                strokeColor = tintColor,
            )
        } else {
            // Filled style: the background colour with no stroke.
            SettingsBackgroundConfig(
                radius = context.resources.getDimension(R.dimen.m_button_corner_radius),
                color = buttonBackgroundColor,
                strokeWidth = 0f,
                strokeColor = 0,
            )
        },
        isAllCaps = false
    )
}

/**
 * Every field except toggleSelectionColor is null when there is no display config. The corner radius is
 * a raw 10 px, while the stroke width is 2 dp converted to pixels.
 */
private fun defaultUiConfig(
    context: Context,
    displayConfig: SettingsViewConfiguration.DisplayConfig?,
    uiConfiguration: UiConfiguration?,
): UiConfig {
    // toggleFont is always null here; dataStorageToggleItem sets it through copy when a toggle
    // display config exists. cardBackground is built only when display colours are configured.
    return UiConfig(
        titleFont = displayConfig?.groupsTitleFont?.let {
            UiConfig.Font(
                typeface = typeface(it.name),
                size = it.size
            )
        },
        titleColor = displayConfig?.colors?.groupsTitle?.colorForCurrentTheme(context),
        footerTextColor = displayConfig?.colors?.helpText?.colorForCurrentTheme(context),
        cardBackground = displayConfig?.colors?.let { colors ->
            SettingsBackgroundConfig(
                radius = 10.0f,
                color = colors.groupsBackground.colorForCurrentTheme(context),
                strokeWidth = Helpers.convertDpToPixels(context, 2.0f),
                strokeColor = colors.groupsBorder.colorForCurrentTheme(context),
            )
        },
        toggleFont = null,
        toggleSelectionColor = uiConfiguration?.colorsConfiguration?.colorAccent?.colorForCurrentTheme(context),
    )
}

// endregion

suspend fun createSettingsViewModel(
    context: Context,
    localeContext: LocaleContext,
    userProfile: UserProfile,
    loginStateProvider: LoginStateProvider?,
    updateNewsDownloadOnly: Boolean,
    newsCacheStatus: SettingsNewsCache.CachingStatus,
    newsCacheSizeInBytes: Long,
    previousViewModel: SettingsViewModel?,
): SettingsViewModelResult {
    // When a patch of the previous model is possible it is returned immediately, and none of the
    // item builders below run.
    updatedViewModelFromDynamicData(
        previousViewModel = previousViewModel,
        context = context,
        userProfile = userProfile,
        localeContext = localeContext,
        partialUpdatedOnly = updateNewsDownloadOnly,
        newsCacheStatus = newsCacheStatus,
        cacheSizeInBytes = newsCacheSizeInBytes
    )?.let { return it }

    val settingsViewConfiguration = userProfile.settingsViewConfiguration
    // Computed once and shared by the storage toggle and the final view model, so both use the
    // same defaults.
    val defaultUiConfig = defaultUiConfig(
        context,
        settingsViewConfiguration?.displayConfig,
        userProfile.uiConfiguration
    )

    // The order of these calls is the on-screen order, with the version footer last. A builder
    // that returns null adds nothing.
    val items = ArrayList<SettingsViewModelItem>()
    purchasesItem(context, userProfile, localeContext)?.let(items::add)
    signInOrOutItem(context, userProfile, loginStateProvider, localeContext)?.let(items::add)
    downloadNewsItem(
        context = context,
        userProfile = userProfile,
        localeContext = localeContext,
        newsCacheStatus = newsCacheStatus,
        cacheSizeInBytes = newsCacheSizeInBytes
    )?.let(items::add)
    dataStorageToggleItem(
        context = context,
        profile = userProfile,
        localeContext = localeContext,
        defaultUiConfig = defaultUiConfig,
    )?.let(items::add)
    pushNotificationsItem(context, userProfile, localeContext)?.let(items::add)
    displaySettingsItem(context, userProfile, localeContext)?.let(items::add)
    privacyPolicyConsentItem(context, userProfile)?.let(items::add)
    // addAll is used because there can be several extra groups.
    extraGroups(context, userProfile, loginStateProvider)?.let(items::addAll)
    alphaBuildItem(context, localeContext, userProfile)?.let(items::add)
    appVersionItem(context, localeContext)?.let(items::add)

    // The background colour is passed as the configured colour object and is not resolved for the
    // current theme here.
    val viewModel = SettingsViewModel(
        items = items,
        backgroundColor = userProfile.settingsViewConfiguration?.displayConfig?.colors?.background,
        uiDefaults = defaultUiConfig,
    )
    // New signals a full rebuild, as opposed to Updated, which carries changed indexes.
    return SettingsViewModelResult.New(viewModel)
}

private fun updatedViewModelFromDynamicData(
    previousViewModel: SettingsViewModel?,
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    partialUpdatedOnly: Boolean,
    newsCacheStatus: SettingsNewsCache.CachingStatus,
    cacheSizeInBytes: Long,
): SettingsViewModelResult? {
    // Patching is attempted only when a previous model exists and the caller asked for a
    // news-download-only update.
    if (previousViewModel == null || !partialUpdatedOnly) {
        return null
    }

    // An Inactive status always falls back to a full rebuild, so the end of a download never goes
    // through the in-place path.
    if (newsCacheStatus is SettingsNewsCache.CachingStatus.Inactive) {
        return null
    }

    // Finds the group whose first item is a progress item with a cancel-download button. That
    // group exists only if the previous model was built in the IsCaching or IsCancelling status.
    val newsDownloadItemIndex = previousViewModel.items.indexOfFirst {
        (it as? SettingsViewModelItem.ButtonGroup)
            ?.items
            ?.firstOrNull()?.let { item ->
                item is SettingsButtonProgress && item.cancelButton is SettingsButton.CancelNewsDownload
            } == true
    }

    // If no progress group was found, for example when the previous model showed the idle buttons,
    // the caller does a full rebuild instead.
    if (newsDownloadItemIndex < 0) {
        return null
    }

    // The previous view model's items are updated in place
    @Suppress("UNCHECKED_CAST")
    val newItems = previousViewModel.items as MutableList<SettingsViewModelItem>
    // Rebuilds the news-download group using the new status and cache size.
    val downloadItem = downloadNewsItem(
        context = context,
        userProfile = userProfile,
        localeContext = localeContext,
        newsCacheStatus = newsCacheStatus,
        cacheSizeInBytes = cacheSizeInBytes
    )
    // downloadNewsItem returns null when manual caching is off. The old group is then left
    // unchanged, but its index is still reported as updated.
    if (downloadItem != null) {
        newItems[newsDownloadItemIndex] = downloadItem
    }

    // The same model instance is returned with its list already modified. updatedIndexes lets the
    // UI refresh just that one row.
    return SettingsViewModelResult.Updated(
        viewModel = previousViewModel,
        updatedIndexes = listOf(newsDownloadItemIndex)
    )
}
