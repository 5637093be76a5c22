/*
 * Shows the appconfig's alert text through AlertPresenter, passing an optional followup callback.
 * It uses this object's fully qualified class name as the preferences name.
 */
package fi.selbenix.booklibraryui

import android.annotation.SuppressLint
import android.content.Context
import fi.selbenix.common.appconfig.BooksConfig

@SuppressLint("StaticFieldLeak")
object AppconfigAlertPresenter {

    fun presentAlert(context: Context, appconfig: BooksConfig, followup: (() -> Unit)? = null) {
        AlertPresenter.presentAlert(
            context = context,
            preferencesName = AppconfigAlertPresenter::class.java.name,
            description = appconfig.alert,
            function = followup
        )
    }
}
