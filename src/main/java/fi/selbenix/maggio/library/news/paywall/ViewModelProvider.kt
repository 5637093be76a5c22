/*
 * Turns a news article's paywall access state into a ViewModel that says which paywall UI to show,
 * which meter texts to display and which asset-pack HTML files to load. viewModel is the entry
 * point. Without a paywall it emits a fixed NONE model at once. Otherwise it maps each access
 * state from the paywall's accessStateForArticle through viewModelFromAccessState. Some branches
 * ask AssetPackHtmlProvider whether the paywall overlay file exists, and fall back to a full
 * paywall or to no UI when it does not. Meter text is left out whenever the meter config hides the
 * strip.
 */
package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessSource
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.Single

internal class ViewModelProvider(
    private val paywall: NewsPaywall?,
    private val paywallHtmlProvider: AssetPackHtmlProvider,
    private val localeContext: LocaleContext
) {

    /**
     * Picks one ViewModel for each access state. Every branch copies numberOfRemainingFreeArticles
     * from the paywall, so that count is reported even when no paywall UI is shown.
     */
    private fun viewModelFromAccessState(state: NewsArticleAccessState, paywall: NewsPaywall): ViewModel {
        // The paywall's own button text wins. Otherwise the localized default is used. Only the
        // meter overlay, meter strip and metered paywall-overlay branches put this into
        // meterButtonText.
        val getAccessText = paywall.getAccessText ?: localeContext.getString(R.string.ui_paymeter_get_access_button_title)

        return when (state) {
            is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> ViewModel(
                state = ViewModel.State.METER_OVERLAY,
                meterText = if (paywall.meter.meterConfig.hideMeterStrip) null else paywall.remainingFreeArticlesStateText,
                meterButtonText = getAccessText,
                meterOverlayFileName = AssetPackHtmlFile.MeteredArticleOverlay,
                paywallScreenFileName = null,
                paywallOverlayFileName = null,
                numberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
            )
            is NewsArticleAccessState.HasAccess -> when (state.source) {
                is NewsArticleAccessSource.AccessToEverything,
                is NewsArticleAccessSource.Entitlements,
                is NewsArticleAccessSource.Free -> {
                    // Access to everything, entitlements and free articles show no paywall UI and
                    // no meter.
                    ViewModel(
                        state = ViewModel.State.NONE,
                        meterText = null,
                        meterButtonText = null,
                        meterOverlayFileName = null,
                        paywallScreenFileName = null,
                        paywallOverlayFileName = null,
                        numberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
                    )
                }
                else -> {
                    // Any other access source keeps the meter strip and its get-access button
                    // visible, even though the article is readable.
                    ViewModel(
                        state = ViewModel.State.METER_STRIP,
                        meterText = if (paywall.meter.meterConfig.hideMeterStrip) null else paywall.remainingFreeArticlesStateText,
                        meterButtonText = getAccessText,
                        meterOverlayFileName = null,
                        paywallScreenFileName = null,
                        paywallOverlayFileName = null,
                        numberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
                    )
                }
            }
            is NewsArticleAccessState.Unknown -> ViewModel(
                state = ViewModel.State.NONE,
                meterText = null,
                meterButtonText = null,
                meterOverlayFileName = null,
                paywallScreenFileName = null,
                paywallOverlayFileName = null,
                numberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
            )
            is NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
            is NewsArticleAccessState.MeteredPaywallFull -> {
                // The full paywall screen is shown only when the config flag is set and the state
                // is MeteredPaywallFull. MeteredPaywallNeedsEntitlements always takes the else
                // branch.
                if (paywall.meter.meterConfig.showFullPaywallWhenAllArticlesUsed && state is NewsArticleAccessState.MeteredPaywallFull) ViewModel(
                    state = ViewModel.State.PAYWALL,
                    meterText = null,
                    meterButtonText = null,
                    meterOverlayFileName = null,
                    paywallScreenFileName = AssetPackHtmlFile.PaywallScreen,
                    paywallOverlayFileName = null,
                    numberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
                ) else {
                    // This local state shadows the when subject. A missing overlay HTML file
                    // downgrades the overlay to a full PAYWALL.
                    val state = if (paywallHtmlProvider.file(AssetPackHtmlFile.PaywallOverlay) == null) {
                        ViewModel.State.PAYWALL
                    } else {
                        ViewModel.State.PAYWALL_OVERLAY
                    }

                    // paywallScreenFileName is filled in only for the PAYWALL fallback.
                    // paywallOverlayFileName is set in both cases, and the meter text still
                    // follows hideMeterStrip.
                    ViewModel(
                        state = state,
                        meterText = if (paywall.meter.meterConfig.hideMeterStrip) null else paywall.remainingFreeArticlesStateText,
                        meterButtonText = getAccessText,
                        meterOverlayFileName = AssetPackHtmlFile.PaywallScreen,
                        paywallScreenFileName = if (state == ViewModel.State.PAYWALL) {
                            AssetPackHtmlFile.PaywallScreen
                        } else {
                            null
                        },
                        paywallOverlayFileName = AssetPackHtmlFile.PaywallOverlay,
                        numberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
                    )
                }
            }
            is NewsArticleAccessState.NoAccess -> ViewModel(
                state = if (paywallHtmlProvider.file(AssetPackHtmlFile.PaywallOverlay) == null) {
                    // Unlike the metered case, NoAccess without an overlay file shows nothing
                    // rather than a full paywall screen.
                    ViewModel.State.NONE
                } else {
                    ViewModel.State.PAYWALL_OVERLAY
                },
                meterText = null,
                meterButtonText = null,
                meterOverlayFileName = null,
                paywallScreenFileName = null,
                paywallOverlayFileName = AssetPackHtmlFile.PaywallOverlay,
                numberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
            )
            is NewsArticleAccessState.NeedsPremiumAccess -> ViewModel(
                state = ViewModel.State.PAYWALL,
                meterText = null,
                meterButtonText = null,
                meterOverlayFileName = null,
                paywallScreenFileName = AssetPackHtmlFile.PaywallScreen,
                paywallOverlayFileName = null,
                numberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
            )
            is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay -> ViewModel(
                state = ViewModel.State.PAYWALL_OVERLAY,
                meterText = null,
                meterButtonText = null,
                meterOverlayFileName = null,
                paywallScreenFileName = null,
                paywallOverlayFileName = AssetPackHtmlFile.PaywallOverlay,
                numberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
            )
        }
    }

    /**
     * Emits one ViewModel for the article. When a paywall exists, the result follows whatever
     * accessStateForArticle emits.
     */
    fun viewModel(article: NewsArticle): Single<ViewModel> {
        // With no paywall configured, a NONE model with zero remaining free articles is returned
        // without querying any access state.
        val paywall = paywall ?: return Single.just(
            ViewModel(
                state = ViewModel.State.NONE,
                meterText = null,
                meterButtonText = null,
                meterOverlayFileName = null,
                paywallScreenFileName = null,
                paywallOverlayFileName = null,
                numberOfRemainingFreeArticles = 0
            )
        )

        // Errors from accessStateForArticle pass through the map unchanged to the subscriber.
        return paywall.accessStateForArticle(article)
                .map { state ->
                    viewModelFromAccessState(state, paywall)
                }
    }
}
