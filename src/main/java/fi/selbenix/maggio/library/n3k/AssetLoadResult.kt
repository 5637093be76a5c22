/*
 * Pairs an N3K config with the asset bytes loaded for it, or null.
 */
package fi.selbenix.maggio.library.n3k

internal data class AssetLoadResult(val config: ConfigSelector.N3KConfig, val asset: ByteArray?)
