/*
 * Runs `run` when the context reports an internet connection. Otherwise it shows the given message
 * as a long toast and then runs `runElse`. A null context skips the check and runs `run`.
 */
package fi.selbenix.common.ui

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import fi.selbenix.common.R
import fi.selbenix.common.networking.NetworkStateProvider

fun runIfInternet(
    context: Context?,
    @StringRes messageResource: Int = R.string.ui_richie_no_internet_connection,
    run: () -> Unit,
    runElse: () -> Unit
) {
    if (context != null) {
        if (NetworkStateProvider.isInternetConnectionAvailable(context)) {
            run()
        } else {
            Toast.makeText(context, messageResource, Toast.LENGTH_LONG).show()
            runElse()
        }
    } else {
        run()
    }
}
