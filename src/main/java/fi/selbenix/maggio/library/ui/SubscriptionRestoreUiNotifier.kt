/*
 * Shows a short toast after a purchase restore, picking an error, nothing-to-restore or restored
 * message. Restores that the restorer has flagged as automatic stay silent unless subscriptions
 * came back with no error. The flag is cleared on every call, so it only covers the result that
 * follows it.
 */
package fi.selbenix.maggio.library.ui

import android.widget.Toast
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext

class SubscriptionRestoreUiNotifier(
    private val automaticIapRestorer: AutomaticIapRestorer? = null,
) {
    private val localeContext: LocaleContext = Provider.static.localeContext
    private val toastPoster: ForegroundToastPoster = Provider.static.toastPoster

    fun notifyUserIfNeeded(inAppPurchaseDescriptions: InAppPurchaseDescriptions?, error: Boolean) {
        // True when there is no restorer or its automatic flag is off, meaning any result should
        // be reported.
        val autoRestoreFailurePaywall = !(automaticIapRestorer?.restoringPaywallPurchasesAutomatically ?: false)
        automaticIapRestorer?.restoringPaywallPurchasesAutomatically = false
        if (!error || autoRestoreFailurePaywall) {
            val hasRestored = inAppPurchaseDescriptions != null &&
                (inAppPurchaseDescriptions.subscriptions?.isNotEmpty() == true)
            // A flagged restore with error=false and empty subscriptions ends here with no toast,
            // while an unflagged call always reaches the toast.
            if (hasRestored || autoRestoreFailurePaywall) {
                // Error is checked first, so an unflagged call with error=true shows the restore
                // error even if subscriptions are present.
                val toastText = if (error) {
                    localeContext.getString(R.string.ui_detail_error_restore)
                } else if (!hasRestored) {
                    localeContext.getString(R.string.ui_no_subscription_to_restore)
                } else {
                    localeContext.getString(R.string.ui_subscription_restored)
                }
                toastPoster.post(
                    toastText,
                    Toast.LENGTH_SHORT,
                )
            }
        }
    }
}
