/*
 * Private load-state type whose one shown state holds a pending StoredData.
 */
package fi.selbenix.booklibraryui.position

import io.reactivex.Single

private sealed class LoadState

private data class LoadStarted(val future: Single<StoredData>) : LoadState()
