/*
 * For one table-of-contents entry, resolves what playback needs from an optional DRM token: the
 * entry's media item, looked up by its guid and the token, plus the cache data source factory and
 * DRM session manager factory from Provider.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.datasource.DataSource

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.utils.Tuple4
import io.reactivex.Single
import io.reactivex.SingleSource

internal class AudiobookAudioPlayerPrepareTocEntry(
    private val tocEntry: TocEntry
): (Optional<String>) -> SingleSource<out Tuple4<MediaItemWrapper, DataSource.Factory, DrmSessionManagerFactory, Optional<String>>> {
    override fun invoke(drmToken: Optional<String>): SingleSource<out Tuple4<MediaItemWrapper, DataSource.Factory, DrmSessionManagerFactory, Optional<String>>> {
        // The token is also returned as the fourth element, so later steps get it together with
        // the item built from it.
        return Singles.zipToTuple(
            Provider.mediaItemProvider.single.flatMap { mediaItemProvider ->
                mediaItemProvider.mediaItem(tocEntry.guid, drmToken.value as String?)
            },
            Provider.cacheDataSourceFactory.single,
            Provider.drmSessionManagerFactory.single,
            Single.just(drmToken)
        )
    }
}
