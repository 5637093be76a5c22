/*
 * Models a podcast episode that is decoded from snake_case JSON through kotlinx.serialization,
 * with custom serializers for GUIDs, optional URLs and dates, and exposes it through the Metadata
 * interface. Nullable cover sizes are turned into zero, and the audio-package check looks inside
 * the nested packages object. The format flags are fixed, so an episode reports audio but no
 * audiobook, edition or EPUB form. Free availability is worked out on each read from the
 * availability periods and the current clock, so the same object can give different answers over
 * time.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.DateSerializer
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import fi.selbenix.common.OptionalUrlSerializer
import java.io.Serializable
import java.net.URL
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable as KSerializable

@KSerializable
data class PodcastEpisode(
    @KSerializable(with = GuidSerializer::class)
    override val guid: Guid,
    override val title: String,
    @SerialName("series_title")
    val seriesTitle: String?,
    @KSerializable(with = GuidSerializer::class)
    @SerialName("series_guid")
    val seriesGuid: Guid,
    @SerialName("author")
    val author: String?,
    @SerialName("description")
    override val description: String?,
    @KSerializable(with = OptionalUrlSerializer::class)
    @SerialName("cover_url")
    override val coverUrl: URL?,
    @SerialName("cover_width")
    private val _coverWidth: Int?,
    @SerialName("cover_height")
    private val _coverHeight: Int?,
    @KSerializable(with = OptionalUrlSerializer::class)
    @SerialName("audio_url")
    val audioUrl: URL?,
    @KSerializable(with = DateSerializer::class)
    @SerialName("last_modified")
    val lastModifiedDate: Date?,
    @KSerializable(with = DateSerializer::class)
    @SerialName("publication_date")
    override val publicationDate: Date?,
    @SerialName("audio_duration")
    override val audioDuration: Int?,
    @SerialName("audio_length")
    val audioLength: Long?,
    @SerialName("audio_pkgs")
    val packages: Packages?,
    @SerialName("availability_periods")
    val availabilityPeriods: List<AvailabilityPeriod>?,
    @SerialName("analytics_data")
    val analyticsData: AnalyticsData?,
) : Metadata {
    /**
     * One time window marked free or paid. Both dates are non-null with no default, so a period
     * missing start_date or end_date fails to decode.
     */
    @KSerializable
    data class AvailabilityPeriod(
        val type: Type,
        @KSerializable(with = DateSerializer::class)
        @SerialName("start_date")
        val startDate: Date,
        @KSerializable(with = DateSerializer::class)
        @SerialName("end_date")
        val endDate: Date,
    ) : Serializable {
        @KSerializable
        enum class Type {
            @SerialName("free")
            FREE,

            @SerialName("paid")
            PAID
        }
    }

    @KSerializable
    data class AnalyticsData(
        @SerialName("rss_guid")
        val rssGuid: String?,
    ) : Serializable

    /**
     * A missing cover_width becomes 0, so callers get a non-null width, but 0 then means unknown
     * as well as an actual zero.
     */
    override val coverWidth: Int
        get() = _coverWidth ?: 0

    override val coverHeight: Int
        get() = _coverHeight ?: 0

    override val authorOrArtist: String?
        get() = author

    /**
     * This is false when packages is null or when its asset is null. Only whether asset is present
     * is checked.
     */
    val hasAudioPackages: Boolean
        get() = packages?.asset != null

    override val hasAudio: Boolean
        get() = true // always true for podcasts

    override val hasAudiobook: Boolean
        get() = false // never for podcasts

    override val hasEdition: Boolean
        get() = false // never for podcasts

    override val hasEpub: Boolean
        get() = false // never for podcasts

    override val hasEpub3: Boolean
        get() = false // never for podcasts

    override val isFreelyAvailable: Boolean
        get() {
            // A missing list means not free. An empty list also ends as false, because no period
            // can match.
            val availabilityPeriods = availabilityPeriods ?: return false
            // This is taken on every access, so nothing is cached. Both bounds are exclusive, so
            // at exactly startDate or endDate the period does not cover now.
            val now = Date()
            // Only the first period covering the current time decides
            val currentPeriod = availabilityPeriods.firstOrNull { period ->
                now.after(period.startDate) &&
                now.before(period.endDate)
            }
            // With no covering period the type is null, which is not FREE, so gaps count as not
            // free. For example, a PAID period listed before an overlapping FREE one makes this
            // false.
            return currentPeriod?.type == AvailabilityPeriod.Type.FREE
        }

    /**
     * The kind is fixed, in line with isPodcast being true and isMusic false below.
     */
    override val kind: MediaKind
        get() = MediaKind.PODCAST

    override val isMusic: Boolean
        get() = false

    override val isPodcast: Boolean
        get() = true
}
