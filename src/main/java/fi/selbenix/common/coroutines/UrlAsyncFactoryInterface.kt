/*
 * Declares coroutine downloads of a UrlDownloadRequest, to a file or into memory; each is offered
 * as a suspend call returning the response or as a Flow of AsyncDownloadEvent values.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import kotlinx.coroutines.flow.Flow

interface UrlAsyncFactoryInterface {
    suspend fun makeFile(request: UrlDownloadRequest): UrlDownloadResponse.File

    fun makeFileFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<UrlDownloadResponse.File>>

    suspend fun makeMemory(request: UrlDownloadRequest): UrlDownloadResponse.Memory

    suspend fun makeMemory(url: String): UrlDownloadResponse.Memory

    fun makeMemoryFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<UrlDownloadResponse.Memory>>
}
