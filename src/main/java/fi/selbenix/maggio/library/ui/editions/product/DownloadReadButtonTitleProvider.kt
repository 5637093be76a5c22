/*
 * Picks the edition button label from download state: the read-issue string if the edition's id is
 * already downloaded, otherwise the download-issue string.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

internal class DownloadReadButtonTitleProvider(
    private val localeContext: LocaleContext,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
) {

    fun buttonTitleForProduct(edition: Edition): String {
        // The check runs on every call, so the label matches download state at the moment it is
        // asked for.
        return if (downloadedEditionsProvider.isEditionDownloaded(edition.id)) {
            localeContext.getString(R.string.ui_read_issue_button_title)
        } else {
            localeContext.getString(R.string.ui_download_issue_button_title)
        }
    }
}
