/*
 * Checks the Play update service for a newer build and, based on how many days the installed
 * version is stale compared with the configured thresholds, starts an immediate or flexible update
 * flow. checkForUpdates fetches the update info asynchronously, startUpdateIfAvailable picks the
 * update type, and startUpdate launches the flow. When the user accepts a flexible update,
 * monitorFlexibleUpdate registers a listener that shows a snackbar once the download finishes, and
 * its action installs the update. onDestroy sets a flag that stops later callbacks from starting
 * flows or showing the snackbar.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import java.util.Date
import kotlin.system.exitProcess

class InAppUpdater(
    private val activity: Activity,
    private val config: InAppUpdateConfig,
    private val snackbarView: View,
    private val localeContext: LocaleContext
) {
    /**
     * Set only when a flexible flow starts, never for immediate ones; checkForUpdates uses it to
     * suppress further checks for 20 hours.
     */
    private var lastFlexibleUpdateShown: Date? = null
    private val appUpdateManager = AppUpdateManagerFactory.create(activity)

    /**
     * Checked in startUpdate and showUpdateCompletedNotification because both run from
     * asynchronous callbacks that can arrive after onDestroy.
     */
    private var isDestroyed = false

    fun onDestroy() {
        isDestroyed = true
    }

    fun checkForUpdates() {
        val lastCheck = lastFlexibleUpdateShown
        // 20 * 60 * 60 * 1000 = 72,000,000 ms, which is 20 hours and fits in an Int; a disabled
        // config skips the check entirely.
        if ((lastCheck != null && Date().time - lastCheck.time < 20 * 60 * 60 * 1000) || !config.isEnabled) {
            return
        }
        // Only the success case is handled, so a failed info lookup does nothing.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            startUpdateIfAvailable(appUpdateInfo)
        }
    }

    private fun startUpdateIfAvailable(appUpdateInfo: AppUpdateInfo) {
        when (appUpdateInfo.updateAvailability()) {
            UpdateAvailability.UNKNOWN, UpdateAvailability.UPDATE_NOT_AVAILABLE -> {
                // Do nothing
            }
            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                // Resume the immediate update that is already in progress
                startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
            }
            UpdateAvailability.UPDATE_AVAILABLE -> {
                // A null staleness counts as 0 days. With immediate threshold 7 and flexible
                // threshold 3: 9 days gives IMMEDIATE, or FLEXIBLE if immediate isn't allowed; 5
                // days gives FLEXIBLE if allowed; 2 days or null gives no update.
                val updateType = if ((appUpdateInfo.clientVersionStalenessDays() ?: 0) >= config.immediateUpdateThreshold) {
                    // Immediate update required
                    when {
                        appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> AppUpdateType.IMMEDIATE
                        appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> AppUpdateType.FLEXIBLE
                        else -> null
                    }
                } else if ((appUpdateInfo.clientVersionStalenessDays() ?: 0) >= config.flexibleUpdateThreshold) {
                    // Flexible update required
                    AppUpdateType.FLEXIBLE.takeIf { appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) }
                } else {
                    null
                }

                if (updateType != null) {
                    startUpdate(appUpdateInfo, updateType)
                }
            }
            else -> {
                Log.warn { "Unknown update availability: ${appUpdateInfo.updateAvailability()}" }
            }
        }
    }

    private fun startUpdate(appUpdateInfo: AppUpdateInfo, updateType: Int) {
        if (isDestroyed) {
            return
        }
        if (updateType == AppUpdateType.FLEXIBLE) {
            // Recorded before the flow starts, so the 20-hour pause also applies when the user
            // declines the flexible update.
            lastFlexibleUpdateShown = Date()
        }
        appUpdateManager.startUpdateFlow(
            appUpdateInfo,
            activity,
            AppUpdateOptions.newBuilder(updateType).build()
        ).addOnSuccessListener { result ->
            if (updateType == AppUpdateType.IMMEDIATE && result == Activity.RESULT_CANCELED) {
                // The user declined a required update, so the app is closed
                exitProcess(0)
            }
            // An immediate cancel has already ended the process above, so this branch only logs
            // other non-OK results, including a cancelled flexible update.
            if (result != Activity.RESULT_OK) {
                Log.warn { "Update failed with result: $result" }
                return@addOnSuccessListener
            }
            if (updateType == AppUpdateType.FLEXIBLE) {
                // Show a SnackBar once the update is downloaded, and monitor the update
                // status via a listener.
                monitorFlexibleUpdate()
            }
        }
    }

    private fun monitorFlexibleUpdate() {
        // The listener keeps a reference to itself in self so it can unregister from inside
        // onStateUpdate; self is assigned right after construction, before registration.
        val listener = object: InstallStateUpdatedListener {
            var self: InstallStateUpdatedListener? = null

            override fun onStateUpdate(installState: InstallState) {
                if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                    showUpdateCompletedNotification()
                }
                // DOWNLOADED also unregisters the listener, so each accepted flexible flow shows
                // the snackbar at most once, and the listener stops watching after the download.
                if (installState.installStatus() == InstallStatus.INSTALLED
                    || installState.installStatus() == InstallStatus.CANCELED
                    || installState.installStatus() == InstallStatus.FAILED
                    || installState.installStatus() == InstallStatus.DOWNLOADED) {
                    self?.let {
                        appUpdateManager.unregisterListener(it)
                    }
                }
            }
        }

        listener.self = listener
        appUpdateManager.registerListener(listener)
    }

    private fun showUpdateCompletedNotification() {
        if (isDestroyed) {
            return
        }

        // LENGTH_INDEFINITE keeps the snackbar visible until the user acts on it; its button calls
        // completeUpdate, which installs the downloaded update.
        Snackbar.make(snackbarView, localeContext.getString(R.string.ui_app_update_snackbar_title), Snackbar.LENGTH_INDEFINITE)
            .also { snackbar ->
                val listener = View.OnClickListener {
                    appUpdateManager.completeUpdate()
                }
                snackbar.setAction(localeContext.getString(R.string.ui_app_update_snackbar_button), listener)
            }
            .also { snackbar ->
                snackbar.setActionTextColor(
                    ResourcesCompat.getColor(activity.resources, R.color.m_app_update_button_color, null)
                )
            }
            .show()
    }
}
