package fi.selbenix.common.privacypolicy

/** Shows the privacy policy consent UI. */
interface PrivacyPolicyPresenterInterface {
    /** Shows the consent dialog if a choice is still needed; completion runs when it is done. */
    fun opportuneTimeToDisplayConsentDialog(completion: () -> Unit)

    fun showPrivacyPolicy()
}
