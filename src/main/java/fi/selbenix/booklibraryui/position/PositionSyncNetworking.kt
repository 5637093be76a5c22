/*
 * Turns reading-position server calls into Effects that report their results as
 * PositionSyncCommand values. Each request is built by NetworkingDownloadFactory and run through
 * TokenProviderDownload. Private Single and Completable helpers perform the request and decode it
 * with Gson, and the public functions subscribe to them. Those functions map success to an update
 * command and any error to ReportError.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.Gson
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Completable
import io.reactivex.Single
import java.net.URL

class PositionSyncNetworking(
    baseURL: URL,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    private val gson: Gson,
    tokenProvider: TokenProvider,
) {
    private val downloadFactory: NetworkingDownloadFactory =
        NetworkingDownloadFactory(baseURL, downloadFactory)
    private val tokenProviderDownload: TokenProviderDownload =
        TokenProviderDownload(tokenProvider, downloadQueue)

    /**
     * The setter writes straight into the request factory, so the factory holds the only copy of
     * the base URL.
     */
    var baseURL: URL
        get() = downloadFactory.baseURL
        set(value) {
            downloadFactory.baseURL = value
        }

    /**
     * Every request passes through here, so all of them use the READING_POSITION_OPERATION token
     * trigger. It takes a builder rather than a finished download, leaving TokenProviderDownload
     * to decide when to create it.
     */
    private fun download(downloadProvider: () -> URLDownload): Single<URLDownload> {
        return tokenProviderDownload.perform(
            downloadProvider,
            TokenProvider.TokenRequestTrigger.READING_POSITION_OPERATION
        )
    }

    private fun readPositionsSingle(userKey: String, etag: String?): Single<ContentPositionsResponse> =
        download { downloadFactory.remotePositions(userKey, etag) }
            .map { download ->
                val serializedValue = download.responseAsUTF8String!!
                // An empty body fails the Single with "no content", so readFromServer reports
                // ReportError instead of updating state.
                if (serializedValue.isNotEmpty()) {
                    val contentPositions = gson.fromJson(
                        serializedValue,
                        ContentPositions::class.java
                    )
                    // The raw JSON and the response etag are kept next to the parsed positions, so
                    // the command receives both the parsed and the raw form.
                    ContentPositionsResponse(contentPositions!!, serializedValue, download.etag)
                } else throw Exception("no content")
            }

    private fun registerDeviceSingle(deviceRegistrationRequest: DeviceRegistrationRequest): Single<DeviceRegistrationResponse> {
        val serializedValue: String?
        try {
            serializedValue = gson.toJson(deviceRegistrationRequest)
        } catch (e: Exception) {
            Log.warn(e)
            return Single.error(e)
        }
        return download { downloadFactory.registerDevice(serializedValue!!) }
            .map { download ->
                gson.fromJson(download.responseAsUTF8String, DeviceRegistrationResponse::class.java)
            }
    }

    private fun registerUserSingle(): Single<UserRegistrationResponse> =
        download(downloadFactory::registerUser)
            .map { download ->
                gson.fromJson(download.responseAsUTF8String, UserRegistrationResponse::class.java)
            }

    private fun uploadPositionCompletable(position: UploadablePosition): Completable {
        val positionToUpload: String?
        try {
            positionToUpload = gson.toJson(position)
        } catch (e: Exception) {
            Log.warn(e)
            return Completable.error(e)
        }
        return download { downloadFactory.uploadPosition(positionToUpload!!) }
            .ignoreElement()
    }

    /**
     * The given etag goes into the request, and the etag from the response is stored in the new
     * ServerState.
     */
    fun readFromServer(userKey: String, etag: String?): Effect<PositionSyncCommand> = Effect { callback ->
        readPositionsSingle(userKey, etag).subscribeBy(
            onError = { callback(ReportError(it)) },
            onSuccess = {
                callback(
                    UpdateWithServerState(
                        ServerState(it.contentPositions, it.etag),
                        it.response
                    )
                )
            }
        )
    }

    /**
     * The request carries only the user key, and the returned device key is delivered as
     * UpdateDevice.
     */
    fun registerDevice(userKey: String): Effect<PositionSyncCommand> = Effect { callback ->
        registerDeviceSingle(
            DeviceRegistrationRequest(
                userKey = userKey
            )
        ).subscribeBy(
            onError = { callback(ReportError(it)) },
            onSuccess = { callback(UpdateDevice(it.deviceKey)) }
        )
    }

    fun registerUser(): Effect<PositionSyncCommand> = Effect { callback ->
        registerUserSingle().subscribeBy(
            onError = { callback(ReportError(it)) },
            onSuccess = { callback(UpdateUser(it.userKey)) }
        )
    }

    /**
     * All uploads run at once through Completable.merge, and one failure errors the whole batch,
     * so ClearUploadList is not sent. Both paths end with ReadFromServer to refresh state. An
     * empty list completes at once, sending ClearUploadList and then ReadFromServer.
     */
    fun uploadPositions(positions: List<UploadablePosition>): Effect<PositionSyncCommand> = Effect { callback: (PositionSyncCommand) -> Unit ->
        Completable.merge(positions.map(::uploadPositionCompletable))
            .subscribeBy(
                onError = {
                    callback(ReportError(it))
                    callback(ReadFromServer)
                },
                onComplete = {
                    callback(ClearUploadList)
                    callback(ReadFromServer)
                }
            ).ignoreDisposable()
    }
}
