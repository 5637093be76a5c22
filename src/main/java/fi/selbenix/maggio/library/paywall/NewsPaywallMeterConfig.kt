/*
 * Holds the paywall meter settings that Gson fills from the JSON keys named in the annotations.
 * Optional keys land in nullable private fields, and the public getters replace a missing value
 * with false or an empty list. The two text getters read through to the nested display config, so
 * that config must be present for them to work.
 */
package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.util.PluralFormatString

data class NewsPaywallMeterConfig(
    @SerializedName("free_articles_for_period")
    val freeArticlesPerPeriod: Int,

    @SerializedName("calendar_period")
    private val _calendarPeriod: String,

    @SerializedName("display_config")
    private val displayConfig: MeterDisplayConfig,

    @SerializedName("show_full_paywall_when_all_articles_used")
    private val _showFullPaywallWhenAllArticlesUsed: Boolean?,

    @SerializedName("required_entitlements")
    private val _requiredEntitlements: List<String>?,

    @SerializedName("hide_meter_strip")
    private val _hideMeterStrip: Boolean?,

    @SerializedName("auto_consume_metered_access_on_article_appear")
    private val _autoConsumeMeteredAccessOnArticleAppear: Boolean?
) {
    /**
     * Gson leaves a field null when its key is absent from the JSON, so each getter below supplies
     * a default instead of exposing null; for example, a missing required_entitlements key reads
     * as an empty list.
     */
    val showFullPaywallWhenAllArticlesUsed: Boolean
        get() = _showFullPaywallWhenAllArticlesUsed ?: false

    val requiredEntitlements: List<String>
        get() = _requiredEntitlements ?: listOf()

    val hideMeterStrip: Boolean
        get() = _hideMeterStrip ?: false

    val autoConsumeMeteredAccessOnArticleAppear: Boolean
        get() = _autoConsumeMeteredAccessOnArticleAppear ?: false

    val freeArticlesFormatString: PluralFormatString
        get() = displayConfig.freeArticlesText

    val getAccessString: String
        get() = displayConfig.getAccessText
}
