/*
 * Describes one downloadable title as Gson reads it from JSON: EPUB and EPUB 3 URLs with their
 * keys and IVs, a cover URL, a title, a version and optional audio items. The companion builds the
 * same shape from podcast data. A whole series becomes one entry whose audio items are its
 * episodes, and a single episode becomes one entry with one item. Both builders leave every EPUB
 * field null, set version to 1, and return null when a required URL is missing.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import java.net.URL

/**
 * Gson matches the SerializedName values, so Kotlin property names can change without changing the
 * JSON format.
 */
data class DownloadInfo(
    @SerializedName(value = "url")
    val epubUrl: URL?,
    @SerializedName(value = "epub3_url")
    val epub3Url: URL?,
    @SerializedName(value = "cover_url")
    val coverUrl: URL,
    @SerializedName(value = "audio_cover_url")
    private val _audioCoverUrl: URL?,
    @SerializedName(value = "author")
    val author: String?,
    @SerializedName(value = "artist")
    val artist: String?,
    @SerializedName(value = "title")
    val title: String,
    @SerializedName(value = "version")
    val version: Int,
    @SerializedName(value = "key")
    val epubKey: String?,
    @SerializedName(value = "iv")
    val epubIv: String?,
    @SerializedName(value = "epub3_key")
    val epub3Key: String?,
    @SerializedName(value = "epub3_iv")
    val epub3Iv: String?,
    @SerializedName(value = "audio")
    override val audio: AudioItems?,
    @SerializedName(value = "kind")
    override val kindString: String?,
) : AudioInfo {
    companion object {
        /**
         * Returns null when the series has no cover, because coverUrl cannot be null here.
         */
        fun fromPodcastSeries(podcastSeries: PodcastSeriesMetadata): DownloadInfo? {
            val coverUrl = podcastSeries.coverUrl
            if (coverUrl == null) {
                Log.error { "Missing cover URL" }
                return null
            }

            // Episodes without an audio URL are dropped. For example, three episodes with one
            // lacking audio give two items, and a series with none still gives an entry with an
            // empty AudioItems.
            val audios = podcastSeries.episodes.mapNotNull { episode ->
                val audioUrl = episode.audioUrl
                    ?: return@mapNotNull null
                // Existing packages are used only when hasAudioPackages is true. Otherwise a
                // package is built with only a clear asset at the episode URL, a missing duration
                // becoming 0.0 and a missing length 0 bytes. _audioFormat gets MP3's position in
                // AudioFormat.entries, so the number depends on the enum's order.
                AudioItem(
                    title = episode.title,
                    artist = episode.author,
                    length = episode.audioLength,
                    duration = episode.audioDuration,
                    guid = episode.guid,
                    composedBy = null,
                    lyricsBy = null,
                    arrangedBy = null,
                    packages = episode.packages?.takeIf { episode.hasAudioPackages }
                        ?: Packages(
                            drmAsset = null,
                            clearAsset = AudioAsset(
                                assetId = null,
                                keyIds = null,
                                url = audioUrl,
                                _duration = episode.audioDuration?.toDouble() ?: 0.0,
                                byteLength = episode.audioLength ?: 0L,
                                _audioFormat = AudioFormat.entries.indexOf(AudioFormat.MP3),
                            ),
                        )
                )
            }

            // Author comes from authorOrArtist and artist stays null.
            return DownloadInfo(
                epubUrl = null,
                epub3Url = null,
                coverUrl = coverUrl,
                _audioCoverUrl = null,
                author = podcastSeries.authorOrArtist,
                artist = null,
                title = podcastSeries.title,
                version = 1,
                epubKey = null,
                epubIv = null,
                epub3Key = null,
                epub3Iv = null,
                kindString = podcastSeries.kind.stringValue(),
                audio = AudioItems(audios),
            )
        }

        /**
         * Audio URL is checked before the cover URL, so an episode missing both logs only "Missing
         * audio URL".
         */
        fun fromPodcastEpisode(podcastEpisode: PodcastEpisode): DownloadInfo? {
            val audioUrl = podcastEpisode.audioUrl
            if (audioUrl == null) {
                Log.error { "Missing audio URL" }
                return null
            }

            val coverUrl = podcastEpisode.coverUrl
            if (coverUrl == null) {
                Log.error { "Missing cover URL" }
                return null
            }

            // Uses the same package rule as the series builder, giving a one-item list.
            val audios = listOf(
                AudioItem(
                    title = podcastEpisode.title,
                    artist = podcastEpisode.author,
                    length = podcastEpisode.audioLength,
                    duration = podcastEpisode.audioDuration,
                    guid = podcastEpisode.guid,
                    composedBy = null,
                    lyricsBy = null,
                    arrangedBy = null,
                    packages = podcastEpisode.packages?.takeIf { podcastEpisode.hasAudioPackages }
                        ?: Packages(
                            drmAsset = null,
                            clearAsset = AudioAsset(
                                assetId = null,
                                keyIds = null,
                                url = audioUrl,
                                _duration = podcastEpisode.audioDuration?.toDouble() ?: 0.0,
                                byteLength = podcastEpisode.audioLength ?: 0L,
                                _audioFormat = AudioFormat.entries.indexOf(AudioFormat.MP3),
                            ),
                        )
                )
            )

            // Unlike the series builder, author is the episode's own author.
            return DownloadInfo(
                epubUrl = null,
                epub3Url = null,
                coverUrl = coverUrl,
                _audioCoverUrl = null,
                author = podcastEpisode.author,
                artist = null,
                title = podcastEpisode.title,
                version = 1,
                epubKey = null,
                epubIv = null,
                epub3Key = null,
                epub3Iv = null,
                kindString = podcastEpisode.kind.stringValue(),
                audio = AudioItems(audios),
            )
        }
    }

    /**
     * Computed on each access, it falls back to the non-null main cover and so is never null.
     */
    val audioCoverUrl: URL
        get() {
            return _audioCoverUrl ?: coverUrl
        }
}
