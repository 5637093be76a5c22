/*
 * Handles a restore-purchases request: when the news paywall is enabled it hands off to the
 * purchase manager, otherwise it shows a long toast with a localized restore error.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import android.content.Context
import android.widget.Toast
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

class IapRestorer(
    private val isNewsPaywallEnabled: Boolean,
    private val purchaseManager: PurchaseManager?,
) {
    private val localeContext: LocaleContext = Provider.static.localeContext

    private fun showRestoreError(context: Context) {
        Toast.makeText(context, localeContext.getString(R.string.ui_detail_error_restore), Toast.LENGTH_LONG).show()
    }

    fun restorePurchases(activity: Activity) {
        if (isNewsPaywallEnabled) {
            // A null purchaseManager makes this branch a silent no-op, with no error toast shown.
            purchaseManager?.restorePurchases()
        } else {
            showRestoreError(activity)
        }
    }
}
