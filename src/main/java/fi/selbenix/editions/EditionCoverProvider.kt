package fi.selbenix.editions

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable
import java.util.UUID

interface EditionCoverBitmapProvider {
    /**
     * Gets the cover scaled to fit size; completion runs on the main thread.
     */
    fun coverBitmapForEdition(edition: Edition, size: IntSize, completion: (Bitmap?, Throwable?) -> Unit): Cancelable
}

interface EditionCoverProvider : EditionCoverBitmapProvider

interface EditionsDiskUsageProvider {
    fun diskUsageByDownloadedEdition(editionId: UUID, callback: (Long) -> Unit)

    fun totalDiskUsageByDownloadedEditionsInBytes(callback: (Long) -> Unit)
}
