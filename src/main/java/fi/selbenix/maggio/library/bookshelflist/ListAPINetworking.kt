/*
 * Builds add, delete and get-all list requests through ListAPI, then runs them as in-memory
 * Singles from UrlSingleFactory. Each failure comes back as a Failure type that carries its
 * operation: transport errors, bad statuses and unreadable bodies. A caller first gets a request
 * from a make method, then passes it to the matching execution method.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import io.reactivex.Single
import java.net.MalformedURLException

class ListAPINetworking(
    private val api: ListAPI,
    private val requestFactory: UrlSingleFactory,
    private val bookshelfListParser: ListAPIParser,

    ) {

    // -- Requests --

    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun makeAddRequest(add: Operation.Add): UrlDownloadRequest = api.addRequest(add.list, add.item, add.body)
    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun makeDeleteRequest(delete: Operation.Delete): UrlDownloadRequest = api.deleteRequest(delete.list, delete.item)
    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun makeGetAllRequest(): UrlDownloadRequest = api.getAllRequest()

    // -- Execution --

    fun add(add: Operation.Add, request: UrlDownloadRequest): Single<Unit> =
        requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { error -> Single.error(Failure.NetworkError(add, error)) }
            .flatMap { response ->
                if (response.statusCode in 200..299) {
                    // Any status from 200 to 299 counts as success, and the response body is
                    // ignored.
                    Single.just(Unit)
                } else {
                    // For example, a 404 response is emitted as the error BadStatus(add, 404).
                    Single.error(Failure.BadStatus(add, response.statusCode))
                }
            }

    /**
     * Works like add: any 2xx status succeeds and other statuses become BadStatus.
     */
    fun delete(delete: Operation.Delete, request: UrlDownloadRequest): Single<Unit> =
        requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { error -> Single.error(Failure.NetworkError(delete, error)) }
            .flatMap { response ->
                if (response.statusCode in 200..299) {
                    Single.just(Unit)
                } else {
                    Single.error(Failure.BadStatus(delete, response.statusCode))
                }
            }

    /**
     * Unlike add and delete, only status 200 is accepted, so a 204 response still yields
     * BadStatus.
     */
    fun getAll(request: UrlDownloadRequest): Single<ListAPIDataContainer> =
        requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { error -> Single.error(Failure.NetworkError(Operation.GetAll, error)) }
            .flatMap { response ->
                if (response.statusCode == 200) {
                    // Exceptions from reading, decoding or parsing become BadData errors instead
                    // of being thrown out of flatMap.
                    try {
                        val bytes = response.bytes
                        val bytesString = bytes.toString(Charsets.UTF_8)
                        // When the parser rejects the JSON with a SerializationException, it
                        // returns empty data rather than throwing, so that case never reaches
                        // BadData.
                        val parsed = bookshelfListParser.parse(bytesString)
                        // The decoded text is kept alongside the parsed result.
                        Single.just(ListAPIDataContainer(parsed, bytesString))
                    } catch (exception: Exception) {
                        Single.error(Failure.BadData(Operation.GetAll, exception))
                    }
                } else {
                    Single.error(Failure.BadStatus(Operation.GetAll, response.statusCode))
                }
            }
}
