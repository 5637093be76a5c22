/*
 * Declares how a host downloads and opens editions. Downloads report each stage to a
 * DownloadProgressListener and hand back a Cancelable. Opening either gives the reader Intent
 * through a callback or starts the reader in a given Context. Both ways of opening report problems
 * as an OpenError.
 */
package fi.selbenix.editions

import android.content.Context
import android.content.Intent
import fi.selbenix.common.interfaces.Cancelable

interface EditionPresenter {
    fun downloadEdition(edition: Edition, downloadProgressListener: DownloadProgressListener): Cancelable?

    fun getOpenEditionIntent(edition: Edition, onIntentReady: (Intent?, OpenError?) -> Unit)

    /**
     * Same as the overload above, but the reader opens at pageNumber.
     */
    fun getOpenEditionIntent(edition: Edition, pageNumber: Int, onIntentReady: (Intent?, OpenError?) -> Unit)

    fun openEdition(edition: Edition, context: Context, onFinishedOpening: (OpenError?) -> Unit)

    fun openEdition(edition: Edition, context: Context, pageNumber: Int, onFinishedOpening: (OpenError?) -> Unit)
}

interface DownloadProgressListener {
    fun editionWillStartDownload(edition: Edition)

    fun editionDownloadProgress(
        edition: Edition,
        progress: Float,
        isBeingPreparedForPresentation: Boolean,
        downloadedBytes: Long,
        expectedTotalBytes: Long,
    )

    fun editionDidDownload(edition: Edition)

    fun editionDidFailDownload(edition: Edition, error: Throwable?)

    fun editionDownloadCanceled(edition: Edition)
}

enum class OpenError {
    EDITION_NOT_DOWNLOADED,
    EDITION_ALREADY_BEING_OPENED,
    EDITION_OPENING_ERROR, EDITION_NOT_FOUND,
}
