/*
 * An internal load state that carries the stored data.
 */
package fi.selbenix.booklibraryui.position

internal data class Updated(
    val storedData: StoredData,
) : LoadState()
