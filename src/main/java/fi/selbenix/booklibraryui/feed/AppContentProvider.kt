/*
 * Passes metadata requests on to MetadataProvider. When music composition is enabled, it also
 * keeps the locally sourced "_music" composition in memory for album lookups. That cached
 * composition is null until updateMusicComposition succeeds, so album lookups return null before
 * then.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.Single

class AppContentProvider(
    private val metadataProvider: MetadataProvider,
    private val compositionProvider: CompositionProvider,
    private val isMusicCompositionEnabled: Boolean
) {
    val unavailableGuids: Observable<Collection<Guid>> = metadataProvider.unavailableGuids
    /**
     * Each successful update replaces it. It stays null when the feature flag is off.
     */
    private var musicComposition: CompositionModel? = null

    fun updateMusicComposition() {
        if (isMusicCompositionEnabled) {
            compositionProvider.composition("_music", sourcePreference = SourcePreference.LOCAL)
                .subscribeBy(onSuccess = { musicComposition = it })
        }
    }

    fun albumMetadata(guid: Guid): Metadata? {
        return musicComposition?.book(guid)
    }

    fun albumTrack(guid: Guid): AlbumTrack? {
        return musicComposition?.albumTracks?.get(guid)
    }

    fun itemMetadata(
        guids: List<Guid>,
        sourcePreference: SourcePreference = SourcePreference.LOCAL
    ): Single<List<Metadata>> = metadataProvider.metadata(guids, sourcePreference)
}
