/*
 * Assembles the analytics context map. The no-argument analyticsContextJson collects the user
 * token, consent flag and keys, the IAB and US consent strings, and entitlement data when a
 * provider exists. The other overloads add "article" and "section" entries on top, either of which
 * may be null. A companion field holds a shared instance.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

class NewsArticleAnalyticsDataAggregator(
    private val tokenGateway: TokenGateway,
    private val privacyPolicyConsentInterface: PrivacyPolicyConsentInterface?,
    private val entitlementsProvider: EntitlementsProvider?,
) {
    /**
     * The tab config passed here is null, so "section" is always null on this path.
     */
    fun analyticsContextJson(article: NewsArticleFeedArticle): Map<String?, Any?> = analyticsContextJson(fi.selbenix.maggio.library.news.analytics.analyticsDataFromArticle(article)?.toMutableMap(), null)

    fun analyticsContextJson(
        articleValues: Map<*, *>?,
        tabConfig: TabConfiguration?,
    ): Map<String?, Any?> {
        val sectionValues = fi.selbenix.maggio.library.news.analytics.analyticsSectionDataFromTabConfig(tabConfig)?.toMutableMap()
        val json = analyticsContextJson()

        json["article"] = articleValues
        json["section"] = sectionValues
        return json
    }

    fun analyticsContextJson(): MutableMap<String?, Any?> {
        val json: MutableMap<String?, Any?> = HashMap<String?, Any?>()
        val purposes: List<String?> = privacyPolicyConsentInterface?.acceptedKeys ?: emptyList()

        if (entitlementsProvider != null) {
            json["entitlements"] = entitlementsProvider.analyticsData ?: HashMap<String?, Any?>()
        }
        json["richie_user_token"] = tokenGateway.token
        // Consent is true only when at least one accepted key exists. A null consent interface
        // gives false and an empty list.
        json["privacy_policy_consent"] = purposes.isNotEmpty()
        json["privacy_policy_consent_keys"] = purposes
        // Missing consent strings are stored as empty strings rather than null.
        json["iab_tc_string"] = privacyPolicyConsentInterface?.iabString ?: ""
        json["us_tc_string"] = privacyPolicyConsentInterface?.usString ?: ""
        return json
    }

    companion object {
        /**
         * The instance of the current app configuration, used for the MRAID injection context.
         */
        var configuredInstance: NewsArticleAnalyticsDataAggregator? = null
    }
}
