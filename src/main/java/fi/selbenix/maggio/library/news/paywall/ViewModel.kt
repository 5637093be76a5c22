package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile

/**
 * What the reader shows for an article's access: nothing, the meter strip, the meter overlay, the
 * full paywall screen or the paywall overlay, with the texts and asset-pack pages they use.
 */
data class ViewModel(
    val state: State,
    val meterText: String?,
    val meterButtonText: String?,
    val meterOverlayFileName: AssetPackHtmlFile?,
    val paywallScreenFileName: AssetPackHtmlFile?,
    val paywallOverlayFileName: AssetPackHtmlFile?,
    val numberOfRemainingFreeArticles: Int,
) {
    enum class State {
        NONE,
        METER_STRIP,
        METER_OVERLAY,
        PAYWALL,
        PAYWALL_OVERLAY,
    }

    val meterStripText: String? get() = meterText
    val meterStripGetAccessText: String? get() = meterButtonText
    val meterOverlayFile: AssetPackHtmlFile? get() = meterOverlayFileName
    val paywallFile: AssetPackHtmlFile? get() = paywallScreenFileName
    val paywallOverlayFile: AssetPackHtmlFile? get() = paywallOverlayFileName
    val freeStoriesLeft: Int get() = numberOfRemainingFreeArticles
}
