/*
 * Carries out the actions of the settings page by routing each one to a dialog, the navigation
 * coordinator, the optional news cache, the restorer, the debug info sender or an Android intent,
 * with analytics on some taps. Changing storage runs in two steps: the instance method asks for
 * confirmation, and only a positive answer reaches the static method, which saves the new option,
 * clears ETags, deletes every storage directory and restarts the app. The news cache is nullable,
 * so the news methods do nothing when it is absent.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.AppUtils
import fi.selbenix.maggio.library.DataStorage
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.event.onSettingsExternalLinkTapped
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.DebugInfoSender
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.LocaleContext

class SettingsPageInteractor(
    private val activity: Activity,
    private val settingsNewsCache: SettingsNewsCache?,
    private val localeContext: LocaleContext,
    private val navigationCoordinator: NavigationCoordinator,
    private val universalLinkOpener: IUniversalLinkOpener,
    private val iapRestorer: IapRestorer
) {

    private val logOutInteractor: LogOutInteractor = LogOutInteractor()
    private val debugInfoSender: DebugInfoSender = DebugInfoSender(activity)

    /**
     * Nothing happens when the chosen location equals the current one, and cancelCallback is not
     * called then. The negative button and cancelling the dialog both call cancelCallback, so the
     * caller can reset the shown selection.
     */
    fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, cancelCallback: Function0<Unit>) {
        if (storageLocation != userProfile.storageLocation) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(localeContext.getString(R.string.ui_data_storage_alert_title))
            builder.setMessage(localeContext.getString(R.string.ui_data_storage_alert_message))
            builder.setPositiveButton(localeContext.getString(R.string.ui_data_storage_alert_positive)) { _, _ ->
                setStorageLocation(
                    userProfile,
                    storageLocation,
                    activity
                )
            }
            builder.setNegativeButton(localeContext.getString(R.string.ui_data_storage_alert_negative)) { _, _ ->
                cancelCallback.invoke()
            }
            builder.setOnCancelListener { cancelCallback.invoke() }
            // If building or showing the dialog throws, the error is logged and neither callback
            // runs.
            try {
                val dialog = builder.create()
                dialog.show()
            } catch (e: Exception) {
                Log.error(e)
            }
        }
    }

    fun cancelNewsDownload() {
        settingsNewsCache?.cancel()
    }

    fun deleteNewsCache() {
        settingsNewsCache?.delete()
    }

    fun doDeleteAccount(
        userProfile: UserProfile,
        urlTemplate: String
    ) {
        // A profile without a username opens no URL.
        val username = userProfile.getUserName() ?: return
        // URL_SAFE uses '-' and '_' in place of '+' and '/', so the result can go into a URL; for
        // example, "ab" encodes as "YWI=".
        val base64username = String(Base64.encode(username.toByteArray(), Base64.URL_SAFE))
        // Every "{base64}" placeholder in the template gets the encoded name.
        val url = urlTemplate.replace("{base64}", base64username)
        CommonIntentLauncher.openUrl(url, activity)
    }

    fun doRestorePurchases() {
        iapRestorer.restorePurchases(activity)
    }

    fun doSendDebugInfo() {
        debugInfoSender.sendDebugInfo()
    }

    fun doShowDebugInfo() {
        // When no debug info is available, no screen is opened.
        val debugInfo = debugInfoSender.debugInfo ?: return
        val intent = TextDisplayActivity.createIntent(activity, TextContent.RawString(debugInfo))
        activity.startActivity(intent)
    }

    fun doShowPrivacyPolicy() {
        navigationCoordinator.showPrivacyPolicyFragment()
        SettingsPageAnalyticsHelper.onPrivacyPolicyConsentButtonTapped()
    }

    fun doShowPushNotificationSettings() {
        navigationCoordinator.showPushNotificationSettingsUI()
    }

    fun doSignIn() {
        SettingsPageAnalyticsHelper.onUserTouchedLoginButton()
        navigationCoordinator.showModalSignInView(emptyMap())
    }

    fun doSignOut() {
        SettingsPageAnalyticsHelper.onUserTouchedLogoutButton()
        logOutInteractor.logOut(true)
    }

    fun openAsset(asset: String) {
        navigationCoordinator.showViewFromAsset(asset)
    }

    fun openDisplaySettings() {
        val intent = Intent(Settings.ACTION_DISPLAY_SETTINGS)
        activity.startActivity(intent)
    }

    fun openExternalUrl(url: String, context: Context) {
        // The link is first offered to the in-app universal link handler with an empty callback.
        // Only a NOT_HANDLED result falls back to an external open with the given context. The
        // analytics event is sent in both cases.
        val action = universalLinkOpener.tryToOpenUniversalLink(url, NavigationSource.UniversalLink, null) { }
        if (action == SelectionItemAction.NOT_HANDLED) {
            CommonIntentLauncher.openUrl(url, context)
        }
        onSettingsExternalLinkTapped(url)
    }

    fun openLegalInformationActivity() {
        val intent = TextDisplayActivity.createIntent(activity, TextContent.StringResource(R.raw.licenses))
        activity.startActivity(intent)
    }

    fun openSettingsDevelopmentScreen() {
        navigationCoordinator.openSettingsDevelopmentScreen()
    }

    fun register() {
        navigationCoordinator.showModalRegisterUserView(emptyMap())
    }

    fun startOfflineNewsDownload() {
        settingsNewsCache?.cache()
    }

    companion object {
        /**
         * Data is deleted for every StorageOption, not only the old one, so nothing is left behind
         * in any location. Options whose directory resolves to null are skipped.
         */
        private fun clearAndDeleteAppData(profile: UserProfile, activity: Activity) {
            profile.clearETags()
            for (storageLocation in StorageOption.entries) {
                DataStorage.storageDir(activity, storageLocation)?.let(Helpers::deleteDirectory)
            }
        }

        /**
         * The new option is stored first, then the data is wiped, and the app restarts last. This
         * overload shows no dialog, so callers that skip the instance method get no confirmation.
         */
        @JvmStatic
        fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, activity: Activity) {
            userProfile.setStorageLocation(storageLocation)
            clearAndDeleteAppData(userProfile, activity)
            AppUtils.restartApp(activity)
        }
    }

}
