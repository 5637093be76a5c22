package fi.selbenix.common.appconfig

import fi.selbenix.common.OptionalUrlSerializer
import fi.selbenix.common.UrlSerializer
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import java.net.URL
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Configuration for Editions integration
 */
@Serializable
data class EditionsConfig(
    /** Mode of ad placement for epaper ads */
    @SerialName("epaper_ad_placement_mode") val epaperAdPlacementMode: String?,

    @SerialName("richie_app_id") override val adsIdentifier: String?,

    val key: String?,
    val iv: String?,

    /** URL of the editions issue metadata */
    @SerialName("editions_issue_metadata_url") @Serializable(UrlSerializer::class) val editionsIssueMetadataUrl: URL,

    /** URL of the editions issue list */
    @SerialName("editions_issue_list_url") @Serializable(OptionalUrlSerializer::class) val editionsIssueListUrl: URL?,

    /** Template for the editions issue list URL */
    @SerialName("editions_issue_list_url_template") val editionsIssueListUrlTemplate: String?,

    /** Orgs from which the editions are fetched on the client */
    @SerialName("editions_orgs") val editionsOrgs: List<String>?,

    /** Whether to show the crosswords feature */
    @SerialName("editions_enable_crosswords") val enableCrosswords: Boolean?,

    /** Whether to include page view durations in analytics */
    @SerialName("analytics_include_pageview_duration") val analyticsIncludePageviewDuration: Boolean?,

    /** Analytics configuration */
    @SerialName("editions_analytics_configuration") val analyticsConfig: HttpAnalyticsConfiguration?,

    /** Whether the editions reader is enabled */
    @SerialName("enable_editions_reader") val enableEditionsReader: Boolean?,

    /** Maximum number of interactive crossword reminders */
    @SerialName("crosswords_interactive_reminders_limit") val crosswordsInteractiveRemindersLimit: Int?
) : SdkConfig
