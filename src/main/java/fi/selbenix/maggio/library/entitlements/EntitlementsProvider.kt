/*
 * Fetches entitlements from a configured endpoint, sending the stored token as a bearer header
 * and, for POST endpoints, the purchased products as a JSON body, then reports each outcome
 * through Rx subjects. startNetworkUpdate decides whether to launch a fetch, and it tracks the
 * running one in currentEntitlementsRefresh so that later callers wait on it instead of starting
 * another. fetchEntitlements maps the HTTP status to a Result. On success it stores the response's
 * analytics data and token, then publishes a Success plus an analytics map; any failure publishes
 * a Failure. The Single and suspend entry points complete when the relevant fetch ends, or at once
 * when there is nothing to send.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.subjects.PublishSubject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class EntitlementsProvider(
    private val endpoint: EntitlementsEndpoint,
    private val downloadFactory: UrlAsyncFactory,
    private val tokenGateway: TokenGateway,
    private val purchasedProductsGateway: PurchasedProductsGateway,
    private val gson: Gson,
    private val entitlementsAnalyticsDataStore: EntitlementsAnalyticsDataStore,
    private val allowNetworkUpdate: () -> Boolean,
    private val scope: CoroutineScope,
) {
    /**
     * Non-null while a fetch coroutine is running. The coroutine resets it to null before
     * completing its callback.
     */
    private var currentEntitlementsRefresh: Job? = null

    private val analyticsDataPublisher = PublishSubject.create<Map<String, Any>>()
    private val unauthorizedResponsePublisher = PublishSubject.create<Unit>()
    private val entitlementsUpdatePublisher = PublishSubject.create<EntitlementsUpdate>()

    /**
     * Emits only on Success updates, wrapping the token carried by that update. After
     * clearEntitlements the token is null, so the Optional is empty.
     */
    val jwtObservable: Observable<Optional<String>> = entitlementsUpdatePublisher
        .filter { it is EntitlementsUpdate.Success }
        .map { Optional((it as? EntitlementsUpdate.Success)?.jwt) }

    val analyticsDataObservable: Observable<Map<String, Any>> = analyticsDataPublisher

    val unauthorizedResponseObservable: Observable<Unit> = unauthorizedResponsePublisher

    val entitlementsUpdate: Observable<EntitlementsUpdate> = entitlementsUpdatePublisher

    private suspend fun fetchEntitlements(
        jwt: String?,
        purchasedProducts: InAppPurchaseDescriptions?,
    ) {
        val url = endpoint.url
        val method = endpoint.method
        val headers = mutableMapOf<String, String>("Content-Type" to "application/json")

        if (jwt != null) {
            headers["Authorization"] = "Bearer $jwt"
        }

        // A body is sent only to POST endpoints with products present. If jsonRepresentation
        // returns null, the request goes without a body.
        val postContent = if (purchasedProducts != null && endpoint.method == URLDownload.RequestMethod.POST) {
            purchasedProducts.jsonRepresentation()?.toByteArray()
        } else {
            null
        }

        val request = UrlDownloadRequest(
            url = url,
            method = method,
            headers = headers,
            bytesToUpload = postContent,
        )

        // Transport exceptions are logged and turned into a null memory. The when below then falls
        // to its else branch.
        val memory = try {
            downloadFactory.makeMemory(request)
        } catch (exception: Throwable) {
            Log.warn(exception)
            null
        }

        // A null memory gives a null status, which only the else branch matches.
        val result = when (memory?.statusCode) {
            200 -> {
                try {
                    val text = String(memory.bytes)
                    // Gson can return null, for example for an empty body, which is why the
                    // success handler uses response?.
                    Result.success(gson.fromJson(text, EntitlementsResponse::class.java))
                } catch (exception: Exception) {
                    val text = String(memory.bytes)
                    val message = exception.message
                    val className = exception::class.java.name

                    RichieErrorReporting.sendErrorReport(
                        message = "Entitlements parsing failed",
                        context = "Extra info",
                        contexts = mapOf(
                            "Response body" to text,
                            "Exception message" to message,
                            "Exception class" to className
                        )
                    )
                    Result.failure(exception)
                }
            }

            401 -> {
                val logoutHeader = memory.responseHeader("richie-logout")
                // The check looks for the character 1 anywhere in the header value. A Failure is
                // still published whether or not the logout signal fires.
                if (logoutHeader != null && logoutHeader.contains("1")) {
                    unauthorizedResponsePublisher.onNext(Unit)
                }
                Result.failure(Exception("HTTP 401 received"))
            }

            413 -> {
                // Reports the size of the uploaded body in bytes, or "0" when nothing was
                // uploaded.
                val bodySize = request.bytesToUpload?.size?.toString() ?: "0"
                RichieErrorReporting.sendErrorReport(
                    message = "Entitlements endpoint responded with 'HTTP 413 Payload Too Large'",
                    context = "Response",
                    contexts = mapOf("Body size" to bodySize)
                )
                Result.failure(Exception("HTTP 413 received"))
            }

            else -> {
                if (memory != null) {
                    Result.failure(Exception("Non-200 response: ${memory.statusCode}"))
                } else {
                    Result.failure(Exception("Request failed with an exception"))
                }
            }
        }

        result
            .onSuccess { response ->
                entitlementsAnalyticsDataStore.analyticsData = response?.analyticsData
                // A null response or a null token clears the stored token, and listeners still
                // receive a Success.
                updateTokenAndNotifyListeners(response?.token)
            }
            .onFailure { exception ->
                Log.warn(exception)
                // Every failure built or caught above is an Exception, so this cast holds.
                notifyListenersOfError(exception as Exception)
            }
    }

    private fun notifyListenersOfError(exception: Exception) {
        entitlementsUpdatePublisher.onNext(EntitlementsUpdate.Failure(exception))
    }

    private fun notifyListenersOfSuccess() {
        // Carries the token that updateTokenAndNotifyListeners has just stored.
        entitlementsUpdatePublisher.onNext(EntitlementsUpdate.Success(tokenGateway.token))

        // The map is published only when stored analytics exist. Entries without a String key are
        // dropped.
        analyticsData?.let { analytics ->
            val map = mutableMapOf<String, Any>()
            for ((key, value) in analytics) {
                if (key is String) {
                    map[key] = value!!
                }
            }
            analyticsDataPublisher.onNext(map)
        }
    }

    private fun startNetworkUpdate(
        force: Boolean,
        callbackSingle: SingleEmitter<Unit>? = null,
    ): Boolean {
        // force bypasses the allowNetworkUpdate check. This is how the callback and suspend paths
        // always attempt a fetch.
        if (!force && !allowNetworkUpdate()) {
            // Network updates are not currently allowed
            return false
        }

        val currentToken = tokenGateway.token
        var purchasedProducts = purchasedProductsGateway.purchasedProducts
        // An empty product list counts as none, and non-POST endpoints never send products.
        if (purchasedProducts?.isEmpty() == true || endpoint.method != URLDownload.RequestMethod.POST) {
            purchasedProducts = null
        }

        // With neither a token nor products there is nothing to ask for. Entitlements are cleared,
        // which publishes a Success with a null token, and the caller completes immediately.
        if (currentToken == null && purchasedProducts == null) {
            clearEntitlements()
            callbackSingle?.onSuccessIfNotDisposed(Unit)
            return false
        } else if (currentEntitlementsRefresh != null) {
            // The caller completes when the running fetch ends. That fetch uses the token and
            // products captured when it started, not the current ones.
            currentEntitlementsRefresh?.invokeOnCompletion { callbackSingle?.onSuccessIfNotDisposed(Unit) }
            return false
        }

        currentEntitlementsRefresh = scope.launchWithOuterScope {
            fetchEntitlements(currentToken, purchasedProducts)
            // Reset before the callback runs, so a caller reacting to completion can start a fresh
            // fetch.
            currentEntitlementsRefresh = null
            callbackSingle?.onSuccessIfNotDisposed(Unit)
        }

        return true
    }

    private fun updateTokenAndNotifyListeners(token: String?) {
        tokenGateway.token = token
        notifyListenersOfSuccess()
    }

    fun clearEntitlements() {
        entitlementsAnalyticsDataStore.analyticsData = null
        updateTokenAndNotifyListeners(null)
    }

    suspend fun forceRefreshEntitlements() {
        suspendCoroutine { continuation ->
            val forceRefreshSingle = Single.create<Unit> { startNetworkUpdate(true, it) }
            forceRefreshSingle.subscribeBy(onSuccess = { continuation.resume(Unit) })
        }
    }

    val analyticsData: Map<*, *>? get() = entitlementsAnalyticsDataStore.analyticsData

    /**
     * Entitlements are decoded from the stored token. The result is an empty list when there is no
     * token or Jwt yields none.
     */
    val currentEntitlements: List<String> get() {
        val jwt = this.jwt
        return if (jwt != null) {
            Jwt(jwt).entitlements ?: listOf()
        } else {
            listOf()
        }
    }

    val jwt: String? get() = tokenGateway.token

    /**
     * Not forced, so it respects allowNetworkUpdate. It returns true only when a new fetch was
     * launched.
     */
    fun refreshEntitlementsIgnoringExpiry(): Boolean = startNetworkUpdate(false)

    fun refreshEntitlementsIgnoringExpiryWithCallback(): Single<Unit> {
        // Forced and cold: each subscription attempts its own update, or joins the fetch already
        // running.
        return Single.create { startNetworkUpdate(true, it) }
    }
}
