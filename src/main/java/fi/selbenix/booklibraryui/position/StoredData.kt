/*
 * Holds the stored device keys as a map from string to string.
 */
package fi.selbenix.booklibraryui.position

data class StoredData(
    val deviceKeys: Map<String, String>
)
