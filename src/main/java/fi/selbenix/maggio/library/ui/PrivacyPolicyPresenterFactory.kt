package fi.selbenix.maggio.library.ui

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface

/**
 * Gives the screen its privacy consent presenter: the external consent tool's when one is set up,
 * else the app's own consent page from the asset pack.
 */
object PrivacyPolicyPresenterFactory {
    private var externalPresenter: PrivacyPolicyPresenterInterface? = null

    /**
     * The external consent tool, which presents its own consent dialog.
     */
    fun setPrivacyPolicyPresenter(consentTool: PrivacyPolicyConsentInterface) {
        externalPresenter = consentTool as? PrivacyPolicyPresenterInterface
    }

    fun create(fragmentPresenter: FragmentPresenter, policyFileName: String?): PrivacyPolicyPresenterInterface? =
        externalPresenter ?: policyFileName?.let { PrivacyPolicyPresenter(fragmentPresenter, it) }
}
