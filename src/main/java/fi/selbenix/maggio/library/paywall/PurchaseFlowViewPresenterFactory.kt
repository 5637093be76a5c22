/*
 * Builds paywall flow presenters that load an asset-pack HTML page into a container view. Each
 * presenter gets a new PurchaseFlowInteractor as its listener. The interactor is handed the
 * purchase manager, the IAP context and an optional close callback.
 */
package fi.selbenix.maggio.library.paywall

import android.view.ViewGroup

import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import io.reactivex.Single

import kotlinx.coroutines.CoroutineScope

class PurchaseFlowViewPresenterFactory(
    private val htmlProvider: AssetPackHtmlProvider,
    private val containerView: ViewGroup,
    private val paywall: NewsPaywall?,
    private val iapContext: PaywallIapContext?,
    private val accessInformation: Single<String>,
    private val purchaseManager: PurchaseManager?,
) {

    /**
     * A non-null containerView argument replaces the factory's own container for this presenter
     * only.
     */
    fun presenterFromAsset(
        assetName: String,
        scope: CoroutineScope,
        containerView: ViewGroup? = null,
        configuration: PurchaseFlowViewPresenter.Configuration = PurchaseFlowViewPresenter.Configuration(),
        webViewMediaUploadHelper: WebViewMediaUploadHelper? = null,
        closeCallback: (() -> Unit)? = null,
    ): PurchaseFlowViewPresenter {
        val presenter = PurchaseFlowViewPresenter(
            htmlProvider,
            AssetPackHtmlFile.File(assetName),
            containerView ?: this.containerView,
            paywall,
            iapContext,
            accessInformation,
            scope,
            configuration = configuration,
            mediaUploadHelper = webViewMediaUploadHelper,
        )
        val interactor = PurchaseFlowInteractor(presenter, purchaseManager, iapContext, closeCallback)
        // The interactor is attached before the presenter is returned, so callers never see a
        // presenter without a listener.
        presenter.listener = interactor
        return presenter
    }

}
