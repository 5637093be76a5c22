package fi.selbenix.maggio.library.privacypolicy

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Dependencies

/**
 * The external consent tool of the app config's "cmp_config" provider, made from its plug-in
 * module; null when this build has no module for the provider.
 */
fun externalCmp(
    provider: String,
    providerConfigJson: String,
    context: Context,
    presentationHelperHolder: CmpPresentationHelperHolder,
): PrivacyPolicyConsentInterface? {
    if (provider != "sourcepoint" || !Dependencies.INSTANCE.hasSourcepoint) {
        Log.warn("No consent tool module for $provider in this build")
        return null
    }
    val cmpClass = Class.forName("fi.selbenix.sourcepoint.SourcepointCmp")
    val constructor = cmpClass.constructors.first { it.parameterCount == 3 }
    return constructor.newInstance(providerConfigJson, context, presentationHelperHolder) as PrivacyPolicyConsentInterface
}
