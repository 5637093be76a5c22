/*
 * Builds a CompositionViewModel from a CompositionModel and publishes it at once through a
 * BehaviorSubject. It then fetches recommendations in the background. Their guids are resolved to
 * metadata, first from the composition and then from app content for the rest. If any
 * recommendation list is non-empty, an enriched view model follows on the same subject.
 * latestViewModel and waitingForRecommendations are shared across calls, so a repeat call with an
 * equal view model while a fetch is pending reuses the existing subject instead of fetching again.
 */
package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.booklibraryui.feed.CompositionModel
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch
import fi.selbenix.booklibraryui.recommendations.RecommendationsResult
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.ignoreDisposable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

/**
 *  Converts a `Composition` into `CompositionViewModel` for consumption of the views. Also provides access to latest CompositionViewModel.
 */
class CompositionViewModelProvider {

    private val recommendationsFetch: ProviderSingleWrapper<Optional<CompositionRecommendationsFetch>> =
        Provider.recommendationsFetch

    private val appContentProvider: ProviderSingleWrapper<AppContentProvider> =
        Provider.appContentProvider

    /**
     * Replaced whenever a new fetch starts; observables returned earlier keep their own subject
     * and still receive its late update.
     */
    private var latestViewModel: BehaviorSubject<CompositionViewModel>? = null

    /**
     * Set true when a fetch starts and false in its callback on both success and error.
     */
    private var waitingForRecommendations = false

    private fun fetchRecommendations(members: List<CompositionMember>): Single<Map<CompositionMember, RecommendationsResult>> =
        recommendationsFetch.single.flatMap {
            // With no fetcher present, the empty map makes hasRecommendations false, so only the
            // initial view model is ever published.
            it.value?.fetchRecommendations(members) ?: Single.just(emptyMap())
        }

    /**
     * For example, a map of one member to an empty list gives false.
     */
    private fun hasRecommendations(recommendationMap: Map<CompositionMember, List<RecommendationsWithMetadata>>?): Boolean =
        !recommendationMap.isNullOrEmpty() && recommendationMap.values.any { it.isNotEmpty() }

    private fun recommendationsWithMetadata(
        recommendationResult: Map<CompositionMember, RecommendationsResult>,
        compositionModel: CompositionModel
    ): Single<Map<CompositionMember, List<RecommendationsWithMetadata>>> {
        // De-duplicate recommended ids
        val ids = recommendationResult.values.flatMap {
            it.recommendations
        }.flatMap {
            it.recommendations
        }.distinct()

        // One composition book can carry several guids, and all of them count as found, so
        // missingIds holds only ids that no composition book covers.
        val foundMetadata = compositionModel.books(ids)
        val foundIds = mutableListOf<Guid>()
        foundMetadata.forEach { metadata -> metadata.guids().let { foundIds.addAll(it) } }
        val missingIds = ids - foundIds.toSet() // all the ids for missing metadata

        Log.debug { "Metadata found in composition: ${foundMetadata.size}" }
        Log.debug { "Remaining ids to fetch: ${missingIds.size}" }

        // Only the missing ids are requested from app content.
        return appContentProvider.single.flatMap { appContentProvider ->
            appContentProvider.itemMetadata(missingIds)
        }.map {
            // In the `+` of the two maps, fetched entries replace composition entries with the
            // same guid. Guids found in neither map are dropped by mapNotNull, and distinct
            // removes repeats when two guids resolve to the same metadata.
            it.mergeMetadataToList()
        }.map { fetchedMetadata ->
            // mix the metadata found in the composition, keyed by each of its guids,
            // with the fetched metadata, keyed by guid
            foundMetadata.flatMap { metadata -> metadata.guids().map { it to metadata } }.toMap() +
                fetchedMetadata.associateBy { it.guid }
        }.map { metadataByGuid ->
            recommendationResult.mapValues { entry ->
                entry.value.recommendations.map { recommendations ->
                    RecommendationsWithMetadata(
                        recommendations.title,
                        recommendations.recommendations.mapNotNull { guid -> metadataByGuid[guid] }.distinct()
                    )
                }
            }
        }
    }

    /**
     * Null until viewModel has been called once.
     */
    fun getViewModel(): CompositionViewModel? = latestViewModel?.value

    fun viewModel(
        compositionModel: CompositionModel,
        highlighted: Boolean = false,
        compact: Boolean = false
    ): CurrentValueObservable<CompositionViewModel> {
        val viewModel = CompositionViewModel.fromComposition(
            compositionModel,
            highlighted,
            compact
        )

        // Snapshot of the shared field, so the checks and the else branch read the same subject.
        val latestCompositionViewModel = latestViewModel

        // Don't fetch recommendations all the time
        return if (latestCompositionViewModel == null
            || !waitingForRecommendations
            || viewModel.composition != latestCompositionViewModel.value?.composition
            || viewModel != latestCompositionViewModel.value) {

            val viewModels = BehaviorSubject.create<CompositionViewModel>()
            latestViewModel = viewModels

            // Emitted synchronously, so subscribers get a value before recommendations arrive.
            viewModels.onNext(viewModel)

            waitingForRecommendations = true

            // The subscription is not kept, so the fetch runs to completion even if nobody
            // observes the result.
            val disposable = fetchRecommendations(viewModel.composition.members)
                .flatMap { result ->
                    recommendationsWithMetadata(result, compositionModel)
                }
                .subscribe { recommendations, error ->
                    waitingForRecommendations = false

                    when {
                        // On error, recommendations is null and this branch is false, so the `!!`
                        // below only runs on a successful result.
                        hasRecommendations(recommendations) -> viewModels.onNext(
                            CompositionViewModel.fromComposition(
                                compositionModel,
                                recommendations!!,
                                highlighted,
                                compact
                            )
                        )
                        // Treated as an expected case and logged at debug level rather than as a
                        // warning.
                        error is CompositionRecommendationsFetch.NoRequestsException -> Log.debug { "no recommendations requests" }
                        error != null -> Log.warn(error)
                    }
                }

            disposable.ignoreDisposable()

            CurrentValueObservable(viewModels)
        } else {
            // Same composition, equal view model and a fetch still pending, so the caller shares
            // the pending update.
            CurrentValueObservable(latestCompositionViewModel)
        }
    }
}
