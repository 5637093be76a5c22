package fi.selbenix.common.webview

import kotlinx.coroutines.flow.Flow

/** A web view that tells whether its content currently wants horizontal swipes for itself. */
interface HorizontalScrollObserver {
    val allowHorizontalScroll: Flow<Boolean>
}
