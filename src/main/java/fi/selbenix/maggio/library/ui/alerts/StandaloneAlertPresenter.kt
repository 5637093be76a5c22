/*
 * Shows app-config alerts for a user profile inside a lifecycle coroutine scope.
 * showAppConfigAlertIfNeeded launches one coroutine that runs the OAuth2 migration step first and
 * the configured alert second. The configured alert therefore waits until the migration dialog is
 * dismissed or fails to show. The migration step logs a legacy-authenticated user out before its
 * dialog appears. The dialog's log-in button opens the modal sign-in view through the current
 * navigation coordinator.
 */
package fi.selbenix.maggio.library.ui.alerts

import android.app.AlertDialog
import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.ui.AlertPresenter
import fi.selbenix.common.ui.titleViewForAlert
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class StandaloneAlertPresenter(
    private val context: Context,
    private val scope: LifecycleCoroutineScope,
) {
    private val logOutInteractor = LogOutInteractor()
    /**
     * Read on each access, so a coordinator set after construction is used; when it is null the
     * log-in button does nothing.
     */
    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value

    /**
     * Displays the alert configured in the app config.
     */
    private fun showAlertIfNeeded(profile: UserProfile) {
        // Without an app config nothing is shown; listOfNotNull turns a missing alertConfiguration
        // into an empty list.
        profile.appConfig?.let { appConfig ->
            val alertConfiguration = appConfig.alertConfiguration
            AlertPresenter.presentAlerts(
                context = context,
                alerts = listOfNotNull(alertConfiguration),
                preferencesName = AndroidVersionUtils.preferencesName(context)
            )
        }
    }

    private suspend fun showOAuth2LoginMigrationAlertIfNeeded(profile: UserProfile) {
        val appConfig = profile.appConfig ?: return
        val oldAuthenticationAlert = appConfig.oauth2Config?.oldAuthenticationAlert ?: return

        val isLegacyAuthenticated = profile.isLegacyAuthenticated()
        if (!isLegacyAuthenticated) return

        // The user is logged out (without refetching entitlements) before the alert is shown.
        logOutInteractor.logOut(false)
        showOldAuthAlert(oldAuthenticationAlert)
    }

    /**
     * Suspends until the dialog is dismissed by any means; the buttons dismiss the dialog, and the
     * resume happens only in the dismiss listener.
     */
    private suspend fun showOldAuthAlert(alert: OAuth2Config.OldAuthenticationAlert) = suspendCancellableCoroutine<Unit> { impl ->
        val builder = AlertDialog.Builder(context)
        builder.setCustomTitle(titleViewForAlert(context, alert.title ?: ""))
        builder.setMessage(alert.message)

        builder.setOnDismissListener {
            impl.resume(Unit)
        }

        alert.logInButtonTitle?.let {
            builder.setPositiveButton(it) { _, _ ->
                navigationCoordinator?.showModalSignInView(emptyMap())
            }
        }

        alert.closeButtonTitle?.let {
            builder.setNegativeButton(it) { _, _ -> }
        }

        // If showing throws, the error is logged and the coroutine resumes so the configured alert
        // still runs.
        try {
            builder.create().show()
        } catch (e: Exception) {
            Log.error(e)
            impl.resume(Unit)
        }
    }

    fun showAppConfigAlertIfNeeded(userProfile: UserProfile) {
        scope.launchWithOuterScope {
            showOAuth2LoginMigrationAlertIfNeeded(userProfile)
            showAlertIfNeeded(userProfile)
        }
    }
}
