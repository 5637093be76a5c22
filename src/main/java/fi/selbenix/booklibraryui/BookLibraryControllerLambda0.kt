/*
 * A Function1 that uses `$id` to pick one of four static targets, casts the captured value and the
 * argument to that target's types, and returns the target's result. Ids 0 to 2 are matched
 * exactly; any other id, including a negative one, falls to the CatalogDatabase branch.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.feed.RemoteMetadataProvider
import fi.selbenix.booklibraryui.playlists.PlaylistsNetworking
import fi.selbenix.common.Guid
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.provider.CatalogDatabase

// `$id` selects which of the merged lambda bodies runs.
class BookLibraryControllerLambda0(val `$id`: Int, val `$capturedVariable0`: Any) : Function1<Any?, Any?> {
    /**
     * Generic casts check only the raw class at runtime, so a Map with the wrong key or value
     * types passes here and fails later. A wrong top-level class throws ClassCastException at
     * once.
     */
    override fun invoke(p1: Any?): Any? = when (this.`$id`) {
        0 -> BookLibraryController.lambdazD4TWVz10sz70DUCHc8jKOAKNlU(this.`$capturedVariable0` as Map<Guid, Edition>, p1 as EditionsEventLogger)
        1 -> RemoteMetadataProvider.lambdaaVx2sbf0ErzlOs_Yc5I76g7Rg5w(this.`$capturedVariable0` as RemoteMetadataProvider, p1 as Guid)
        2 -> PlaylistsNetworking.lambdatUDJ6HuyDqCNN64r7ibJ8QrjyHY(this.`$capturedVariable0` as PlaylistsNetworking, p1 as URLDownload)
        else -> CatalogDatabase.lambda3h8TEXHgzzejElPcD8LuC3NOC6Q(this.`$capturedVariable0` as CatalogDatabase, p1 as String)
    }
}
