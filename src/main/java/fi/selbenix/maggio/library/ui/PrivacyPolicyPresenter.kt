/*
 * Decides when the consent fragment is shown and shows it through FragmentPresenter. The
 * completion callback runs at once unless consent is a PrivacyPolicyConsent that still needs a
 * choice and no other fragment is on screen; in that case it is deferred until the presenter
 * closes a modal, non-closeable fragment. showPrivacyPolicy opens the same file as a closeable
 * overlay.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent

class PrivacyPolicyPresenter(
    private val fragmentPresenter: FragmentPresenter,
    private val fileName: String
) : PrivacyPolicyPresenterInterface {
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface? get() = Provider.async?.privacyPolicyConsent
    override fun opportuneTimeToDisplayConsentDialog(completion: () -> Unit) {
        val privacyPolicy = (privacyPolicyConsent as? PrivacyPolicyConsent) ?: run {
            completion()
            return
        }

        if (!privacyPolicy.getNeedsConsentChoice()) {
            completion()
            return
        }

        if (fragmentPresenter.isPresentingFragment()) {
            completion()
            return
        }

        // Set before presenting, so the presenter runs completion when the modal closes instead of
        // right away.
        fragmentPresenter.closeCallback = completion
        fragmentPresenter.presentModalFragment(PrivacyPolicyFragment.newInstance(fileName, false), "privacy consent")
    }

    override fun showPrivacyPolicy() {
        // Does nothing when no consent object is available.
        privacyPolicyConsent ?: return

        fragmentPresenter.presentFragmentAsOverlay(PrivacyPolicyFragment.newInstance(fileName, true), "privacy consent")
    }
}
