/*
 * Until with is called, getValues returns a bundle with null identifiers and a
 * DummyPrivacyPolicyConsentProvider.
 */
package fi.selbenix.common.analytics

/**
 * Holds the shared [ExternalValueProvider.Values], replaceable through [with].
 */
object ExternalValueProviderImpl : ExternalValueProvider {
    private var values: ExternalValueProvider.Values = ExternalValueProvider.Values(
        null,
        DummyPrivacyPolicyConsentProvider(),
        null,
        null
    )

    override fun getValues(): ExternalValueProvider.Values {
        return values
    }

    fun with(values: ExternalValueProvider.Values): ExternalValueProvider {
        // Replaces the whole bundle, so callers still holding an earlier getValues result keep
        // seeing the old one.
        this.values = values
        return this
    }
}
