package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Scheduler
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/**
 * Merges a downloaded feed with the data of the merge configuration's URLs, through the merge
 * function of the configured asset (see MergeCallerMerge). A URL that fails or times out gives an
 * empty string; when all are empty the feed is used as it is.
 */
class MergeCaller(
    private val assetAccess: MergeAssetAccess,
    private val mergeConfiguration: NewsFeedMergeConfiguration,
    private val scheduler: Scheduler,
    private val urlSingleFactory: UrlSingleFactory,
) {
    sealed class Failure : Exception() {
        object MergeFailure : Failure()
        data class JSException(val t: Throwable) : Failure()
    }

    fun tryMerge(json: String): Single<String?> {
        val asset = assetAccess.string(mergeConfiguration.functionAsset)
            ?: return Single.error(Failure.MergeFailure)
        val downloads = mergeConfiguration.urls.map { url ->
            urlSingleFactory.makeMemorySingle(UrlDownloadRequest(url = url))
                .map { response: UrlDownloadResponse.Memory -> response.bytes?.toString(Charsets.UTF_8) ?: "" }
                .timeout(mergeConfiguration.timeout.toLong(), TimeUnit.SECONDS, scheduler)
                .onErrorReturn { error ->
                    Log.warn("Merge data download failed for $url: $error")
                    ""
                }
        }
        val mergeData: Single<List<String>> =
            if (downloads.isEmpty()) Single.just(emptyList()) else Single.zip(downloads) { values -> values.map { it as String } }
        return mergeData
            .observeOn(scheduler)
            .flatMap { strings -> MergeCallerMerge.javascriptEngine(json, asset).merge(strings) }
            .map { it }
    }
}

/**
 * Reads merge function assets from an asset pack.
 */
class MergeAssetAccess(private val assetPack: fi.selbenix.maggio.library.assetpacks.AssetPack) {
    fun string(name: String): String? = assetPack.getFile(name)?.takeIf { it.isFile }?.readText()

    companion object {
        fun newWithAssetPack(assetPack: fi.selbenix.maggio.library.assetpacks.AssetPack): MergeAssetAccess = MergeAssetAccess(assetPack)
    }
}
