/*
 * Chooses a consent implementation: the built-in PrivacyPolicyConsent when a configuration with a
 * prompt is given, otherwise an external CMP built from config, which is also registered as the
 * privacy policy presenter. Returns null when neither yields one.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.privacypolicy.externalCmp
import fi.selbenix.maggio.library.ui.PrivacyPolicyPresenterFactory

public fun createPrivacyPolicyConsent(
    configuration: PrivacyPolicyConfiguration?,
    config: CmpConfig?,
    context: Context,
    sharedPreferences: SharedPreferences,
): PrivacyPolicyConsentInterface? {
    // A non-null configuration wins; if it lacks a prompt, config is never consulted and the
    // result is null.
    if (configuration != null) {
        val privacyPolicyPrompt = configuration.privacyPolicyPrompt
        if (privacyPolicyPrompt != null) {
            // The prompt version suffixes every stored key; a missing defaults list becomes empty
            // and a missing skip flag becomes false.
            return PrivacyPolicyConsent(
                sharedPreferences,
                privacyPolicyPrompt.version,
                configuration.acceptedKeysByDefault ?: listOf(),
                configuration.skipConsentModalOnLaunch ?: false
            )
        }
    } else if (config != null) {
        val cmp = externalCmp(
            config.provider,
            config.providerConfigJson,
            context,
            CmpPresentationHelperHolder
        )
        if (cmp != null) {
            // The external CMP is registered as the presenter before it is returned.
            PrivacyPolicyPresenterFactory.setPrivacyPolicyPresenter(cmp)
            return cmp
        }
    }
    return null
}
