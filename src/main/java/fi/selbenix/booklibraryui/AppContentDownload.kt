/*
 * Works out whether app content compositions can be used, while also refreshing ratings. download
 * zips a ratings refresh with a composition fetch and keeps only the composition outcome; the
 * ratings result is dropped. The composition list is the appconfig's appContentCompositions plus
 * extraCompositions. Fetch outcomes are turned into AVAILABLE or UNAVAILABLE values, not passed on
 * as errors.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.CompositionProvider
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single

internal class AppContentDownload(
    private val ratingsProvider: ProviderSingleWrapper<Optional<RatingsProvider>>,
    private val compositionProvider: ProviderSingleWrapper<CompositionProvider>,
    private val networkStateProvider: NetworkStateProvider,
    private val appconfigStore: AppconfigStore<BooksConfig>,
    private val extraCompositions: Collection<String>,
) {

    enum class CompositionAvailability {
        AVAILABLE,
        UNAVAILABLE,
    }

    /**
     * Zipping means the returned Single emits only after both downloads have emitted.
     */
    fun download(): Single<CompositionAvailability> {
        return Singles.zipToTuple(
            downloadRatings(),
            downloadAppconfigCompositions()
        ).map { (_, compositionAvailability) -> compositionAvailability }
    }

    /**
     * If appconfig or its composition list is null, the result is UNAVAILABLE even when
     * extraCompositions is non-empty. For example, appconfig ["a"] plus extras ["b"] fetches
     * ["a","b"]. The fetched value itself is ignored: only which subscribeBy callback runs decides
     * the result.
     */
    private fun downloadAppconfigCompositions(): Single<CompositionAvailability> =
        appconfigStore.appconfig?.appContentCompositions
            ?.plus(extraCompositions)
            ?.let { compositions ->
                if (compositions.isEmpty()) Single.just(CompositionAvailability.UNAVAILABLE)
                else Single.create { singleResult ->
                    compositionProvider.single
                        .flatMap { it.fetchCompositions(compositions) }
                        .subscribeBy(
                            { singleResult.onSuccessIfNotDisposed(CompositionAvailability.UNAVAILABLE) },
                            { singleResult.onSuccessIfNotDisposed(CompositionAvailability.AVAILABLE) }
                        )
                }
            } ?: Single.just(CompositionAvailability.UNAVAILABLE)

    private fun downloadRatings() =
        Single.create<EtagDownload.Result> { singleResult ->
            if (!networkStateProvider.isInternetConnectionAvailable()) {
                Log.debug { "Not downloading ratings, no internet connection available." }
                singleResult.onSuccessIfNotDisposed(EtagDownload.Result.FAILED)
                return@create
            }

            // An empty Optional, meaning there is no RatingsProvider, also gives FAILED.
            ratingsProvider.get { ratingsProviderResult ->
                ratingsProviderResult.value?.refresh()?.subscribeBy(
                    onSuccess = { singleResult.onSuccessIfNotDisposed(it) }
                ) ?: singleResult.onSuccessIfNotDisposed(EtagDownload.Result.FAILED)
            }
        }
}
