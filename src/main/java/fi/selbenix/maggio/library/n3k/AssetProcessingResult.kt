/*
 * Pairs an N3K config with the layout specification produced for it, or null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

internal data class AssetProcessingResult(val config: ConfigSelector.N3KConfig, val spec: LayoutSpecification?)
