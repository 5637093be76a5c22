/*
 * Three branches are chosen by `$id`. Id 0 pairs a List of Edition with an Optional
 * AppContentDownload. Id 1 pairs an Edition map with a Guid. Any other id hands a
 * LocalNews3000Fragment a URL.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.RemoteMetadataProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import java.net.URL

// `$id` selects which of the merged lambda bodies runs.
class BookLibraryControllerLambda14(val `$id`: Int, val `$capturedVariable0`: Any) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (this.`$id`) {
        0 -> BookLibraryController.lambdaTzyjs7BmgVdQ_O5uy67_PkSFwIg(this.`$capturedVariable0` as List<Edition>, p1 as Optional<AppContentDownload>)
        // The cast names LinkedHashMap, so the captured map must be that class at runtime; any
        // other Map implementation throws ClassCastException.
        1 -> RemoteMetadataProvider.lambdaopbHBAEROzK3_WhDAm64Z__e_Ms(this.`$capturedVariable0` as LinkedHashMap<Guid, Edition>, p1 as Guid)
        else -> LocalNews3000Fragment.lambda_0Pw_oLsBvSmCA0n0z2PKhv9G_M(this.`$capturedVariable0` as LocalNews3000Fragment, p1 as URL)
    }
}
