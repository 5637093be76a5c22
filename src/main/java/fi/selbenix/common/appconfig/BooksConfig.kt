/*
 * Holds the books app configuration as a kotlinx.serialization data class, mapping snake_case JSON
 * keys to properties through @SerialName. URL strings become java.net.URL objects through
 * UrlSerializer for the one required book prefix, and through OptionalUrlSerializer for the
 * nullable URLs. Nested objects such as the alert, push notification, analytics and remote
 * reporting settings are decoded by their own serializers. Three raw fields stay private and are
 * read only through two derived getters, which reduce them to plain booleans. The class implements
 * SdkConfig and supplies adsIdentifier from the "richie_app_id" key.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.OptionalUrlSerializer
import fi.selbenix.common.UrlSerializer
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.net.URL

/**
 * No property has a default value, so each key must be supplied by the input unless the Json
 * instance used for decoding is set up to tolerate missing nullable keys. A null for
 * appContentCompositions or bookPrefixUrl makes decoding fail, because only those two are
 * non-nullable.
 */
@Serializable
public data class BooksConfig(
    @SerialName("richie_app_id")
    override val adsIdentifier: String?,
    @SerialName("app_content_compositions")
    val appContentCompositions: List<String>,
    @Serializable(UrlSerializer::class)
    @SerialName("book_prefix_url")
    val bookPrefixUrl: URL,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("book_access_prefix_url")
    val bookAccessPrefixUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("album_prefix_url")
    val albumPrefixUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("album_access_prefix_url")
    val albumAccessPrefixUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("playlist_prefix_url")
    val playlistPrefixUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("podcast_prefix_url")
    val podcastPrefixUrl: URL?,
    @SerialName("alert")
    val alert: AlertDescription?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("ratings_prefix_url")
    val ratingsPrefixUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("reading_list_sync_url")
    val readingListSyncUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("reading_position_sync_url")
    val readingPositionSyncUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("read_books_list_sync_url")
    val readBooksListSyncUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("customer_recommendations_url")
    val customerRecommendationUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("product_recommendations_url")
    val productRecommendationUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("playlists_sync_url")
    val playlistsSyncUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("track_metadata_url")
    val trackMetadataUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("composition_prefix_url")
    val compositionPrefixUrl: URL?,
    @SerialName("push_notifications_configuration")
    val pushNotificationConfig: PushNotificationsConfiguration?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("entitlements_worker_url")
    val entitlementsWorkerUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("privacy_policy_url")
    val privacyPolicyUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("feedback_url")
    val feedbackUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("web_forgot_password_url")
    val forgotPasswordUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("manage_account_url")
    val manageAccountUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("faq_url")
    val faqUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("emailverify_prefix_url")
    val emailverifyPrefixUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("access_token_verify_url")
    val accessTokenVerifyUrl: URL?,
    @Serializable(OptionalUrlSerializer::class)
    @SerialName("contact_url")
    val contactUrl: URL?,
    @SerialName("analytics_configuration")
    val analyticsConfig: HttpAnalyticsConfiguration?,
    @SerialName("remote_reporting")
    val remoteReporting: Collection<RemoteReporting>?,
    @SerialName("editions_issue_list_url_template")
    private val editionsIssueListUrlTemplate: String?,
    @SerialName("editions_orgs")
    private val editionsOrgs: List<String>?,
    @SerialName("send_audio_billing_events")
    private val _sendAudioBillingEvents: Boolean?
) : SdkConfig {
    // Collapses the three possible raw states into one flag: null gives false, false gives false,
    // and only an explicit true gives true, so callers never handle a nullable value.
    public val sendAudioBillingEvents: Boolean
        get() = _sendAudioBillingEvents == true

    // True only when both editions values decoded as non-null. An empty editionsOrgs list, or an
    // empty template string, still counts as present, because only nullness is checked.
    public val hasRequiredEditionsProperties: Boolean
        get() = editionsIssueListUrlTemplate != null && editionsOrgs != null
}
