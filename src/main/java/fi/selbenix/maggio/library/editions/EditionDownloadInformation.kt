/*
 * Pairs an edition with its download progress, state, optional page to open and cancel callback.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

data class EditionDownloadInformation(
    val edition: Edition,
    val progress: Float,
    val state: EditionDownloadState,
    val pageToOpen: Int? = null,
    val cancelCallback: () -> Unit
)
