package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Scheduler
import io.reactivex.Single

/**
 * Creates [MergeCaller]s once the merge asset is available.
 */
data class MergeCallerFactory(

    /**
     * A Single which provides access to the merge asset.
     */
    private val assetAccess: Single<MergeAssetAccess>,


    private val scheduler: Scheduler,

    private val urlSingleFactory: UrlSingleFactory,
) {
    /**
     * The caller is built only after assetAccess emits, and it shares this factory's scheduler and
     * URL factory. An error from assetAccess reaches the returned Single unchanged.
     */
    fun make(
        config: NewsFeedMergeConfiguration,
    ): Single<MergeCaller> = assetAccess.map { mergeAssetAccess ->
        MergeCaller(
            assetAccess = mergeAssetAccess,
            mergeConfiguration = config,
            scheduler = scheduler,
            urlSingleFactory = urlSingleFactory,
        )
    }
}
