/*
 * Routes a tap on an edition: it opens the edition at once when it is already downloaded, cancels
 * its download when one is running, and otherwise starts a download. Opening after a finished
 * download is driven by the coordinator's openEditionRequestFlow, which is collected on
 * Scopes.main from construction onward.
 */
package fi.selbenix.maggio.library.editions

import android.content.Context
import fi.selbenix.common.Scopes
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EditionTapHandler(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val editionsPresenter: EditionPresenter,
    private val downloadCoordinator: EditionsDownloadCoordinator,
) {

    init {
        // Each request carries the edition and an optional page, and a null page selects the
        // openEdition overload without a page.
        downloadCoordinator.openEditionRequestFlow.onEach { (edition, page) ->

            val onError = { error: OpenError? ->
                if (error != null) {
                    RichieErrorReporting.addBreadcrumb(
                        "Opened edition, id: ${edition.id}, title: ${edition.productTag} / ${edition.title}"
                    )
                }
            }

            if (page != null) {
                editionsPresenter.openEdition(edition, context, page, onError)
            } else {
                editionsPresenter.openEdition(edition, context, onError)
            }
        }.launchIn(Scopes.main)
    }

    fun handleTap(edition: Edition, page: Int? = null) {
        if (downloadedEditionsProvider.isEditionDownloaded(edition.id)) {
            // The coordinator's open-after-download is cancelled before this direct open, and
            // errors from this open are ignored.
            downloadCoordinator.cancelOpenEditionAfterDownload()

            if (page != null) {
                editionsPresenter.openEdition(edition, context, page, {})
            } else {
                editionsPresenter.openEdition(edition, context, {})
            }

            return
        }

        val downloadInformation =
            downloadCoordinator.activeDownloads[edition.id]

        // Tapping an edition that is still downloading runs that download's cancel callback
        // instead of starting another download.
        if (downloadInformation != null) {
            downloadInformation.cancelCallback()
            return
        }

        // When the edition is neither downloaded nor downloading, the coordinator receives the
        // edition with the requested page.
        downloadCoordinator.download(edition, page)
    }
}
