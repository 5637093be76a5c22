/*
 * Loads composition and podcast feeds from the test server through CompositionProvider and
 * PodcastProvider, and checks the resulting BookMetadata and episode fields. Two more cases need
 * no server. mergeMetadataToList must keep an audio edition whose ebook is not in the list, and
 * MetadataSerializer must cut a fractional track duration. The provider tests keep their files and
 * SharedPreferences under the Robolectric app context. They block on the returned Rx values with
 * await and awaitFirst.
 */
package fi.selbenix.booklibraryui.feed

import android.content.Context
import org.robolectric.RuntimeEnvironment
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.MetadataSerializer
import fi.selbenix.booklibraryui.metadata.OtherFormats
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.common.Guid
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class FeedsTest {
    private lateinit var server: StandInServer
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Created on first use and passed as both networking arguments of each provider.
     */
    private val networking by lazy { AppdataNetworkingImpl(context) }

    @Before fun startServer() { server = StandInServer.start() }

    @After fun stopServer() { server.stop() }

    /**
     * Every test guid shares this fixed prefix, so guid("000000000101") names the same guid as the
     * full strings in the feeds. !! fails the test if parsing gives null.
     */
    private fun guid(n: String) = Guid.newGuid("6b3f0c1e-0000-4000-8000-$n")!!

    @Test
    fun compositionFeedLoadsIntoBookMetadata() {
        val provider = CompositionProvider(
            File(context.filesDir, "compositions"), URL(server.base() + "/books-audio/compositions"), networking, networking,
            context.getSharedPreferences("compositions", 0), NetworkStateProvider(context), JsonSerialization.default,
        )
        val model = provider.composition("front", SourcePreference.NETWORK).await()

        // Destructuring needs at least three items in the "new" list, in the order audiobook, paid
        // book, album. !! fails if the list is missing.
        val (audiobook, paid, album) = model.bookListBooks("new")!!.map { it as BookMetadata }
        assertEquals("The Quiet Hours", audiobook.title)
        assertEquals("Aino Laine", audiobook.authorOrArtist)
        assertTrue(audiobook.hasAudiobook && audiobook.isFreelyAvailable && !audiobook.isMusic)
        val asset = audiobook.audioItem(guid("000000000101"))!!.audioAsset!!
        assertEquals(AudioFormat.MP3, asset.audioFormat)
        assertFalse(asset.hasDrm)
        assertFalse(paid.isFreelyAvailable)
        assertTrue(album.isMusic)
        assertEquals("Quiet Trio", album.authorOrArtist)
        // Album tracks are indexed by track guid for playlists.
        assertEquals(album.guid, model.albumTracks[guid("000000000042")]!!.albumGuid)
        // A second read answers from the stored file (ETag) with the same items.
        val again = provider.composition("front", SourcePreference.NETWORK).await()
        // Compares the audiobook from the first read with the one looked up by guid in the second
        // model, using BookMetadata equality.
        assertEquals(audiobook, again.book(audiobook.guid))
    }

    @Test
    fun audioEditionStaysListedWithoutItsEbookAtHand() {
        // Only epubId is set, and it points at a guid that is absent from the input list.
        val audio = BookMetadata(guid("000000000001"), title = "The Quiet Hours", hasAudio = true,
            otherFormats = OtherFormats(audiobookId = null, epaperId = null, epubId = guid("000000000901"), epub3Id = null))
        // The merge must return the single item unchanged, neither dropping nor replacing it.
        assertEquals(listOf(audio), mergeMetadataToList(listOf(audio)))
    }

    @Test
    fun podcastSeriesLoadsWithEpisodeAvailability() {
        val provider = PodcastProvider(
            File(context.filesDir, "podcasts"), URL(server.base() + "/books-audio/podcasts"), networking, networking,
            context.getSharedPreferences("podcasts", 0), NetworkStateProvider(context), JsonSerialization.default, { it.run() },
        )
        val podcast = provider.podcast(guid("000000000003")).awaitFirst()

        // Destructuring needs at least two episodes, taken in order as the free one and then the
        // paid one.
        val (free, paid) = podcast.episodes!!.toList()
        assertEquals("Episode 1: Free", free.title)
        // Only an episode inside a free availability period plays without a token.
        assertTrue(free.isFreelyAvailable)
        assertFalse(paid.isFreelyAvailable)
        // !! asserts that a free episode yields download info.
        val info = DownloadInfo.fromPodcastEpisode(free)!!
        assertEquals(AudioFormat.MP3, info.audioItems!!.single().audioAsset!!.audioFormat)
        assertEquals(fi.selbenix.booklibraryui.audiobooks.Kind.PODCAST, info.trackStoreKind)
    }

    @Test
    fun aFractionalTrackDurationIsCutToWholeSeconds() {
        // Metadata is decoded from a JSON tree, as BookMetadataProvider reads it.
        val book = JsonSerialization.default.decodeFromString(MetadataSerializer,
            """{"guid": "6b3f0c1e-0000-4000-8000-000000000101", "audio": {"items": [{"title": "Part 1", "duration": 4.5}]}}""") as BookMetadata
        // A duration of 4.5 becomes 4, so the value is truncated, not rounded.
        assertEquals(4, book.audioItems!!.single().duration)
    }
}
