package fi.selbenix.booklibraryui.audiobooks

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Handler
import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.media.MediaBrowserServiceCompat
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.AudioPlayerGateway
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.controllers.ListeningPositionController
import fi.selbenix.maggio.library.TestKeyStore
import fi.selbenix.booklibraryui.feed.await
import fi.selbenix.booklibraryui.feed.awaitCondition
import fi.selbenix.booklibraryui.feed.awaitFirst
import fi.selbenix.booklibraryui.playlists.PlaylistEdit
import com.google.gson.JsonObject
import fi.selbenix.booklibraryui.library.Book
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.StorageOption
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.shared.TokenProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import standin.StandInServer
import java.time.Duration

/**
 * The audio side of the book library as the app joins it: BookLibraryController builds the services
 * against the stand-in server. The library registers its services once per process, so each test
 * has a sandbox of its own (the instrumented package only keys it).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioLibraryTest.SessionTransport::class, AudioLibraryTest.SessionMetadata::class])
class AudioLibraryTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    private val host = object : BookOpening {
        override fun onWillOpenBook(book: Book, policy: BookOpeningPolicy, completionHandler: (BookOpeningPolicy) -> Unit) =
            completionHandler(policy)
        override fun onDidOpenBook(book: Book, bookType: BookType) = Unit
    }

    private val user = object : TokenProvider {
        override val hasToken = true
        override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) =
            completion("test-user-token")
    }

    @Before fun start() {
        server = StandInServer.start()
        TestKeyStore.install()
    }

    @After fun stop() = server.stop()

    private fun guid(n: String) = Guid.newGuid("6b3f0c1e-0000-4000-8000-$n")!!

    private fun metadata(guid: Guid): Metadata = Provider.compositionProvider.get()!!.composition("front").await().book(guid)!!

    private lateinit var activity: FragmentActivity
    private lateinit var root: FrameLayout

    /** Starts the library as the app does and shows it in an activity. */
    private fun startLibrary(): BookLibraryController {
        val networking = AppdataNetworkingImpl(context)
        val controller = BookLibraryController(
            context, "booksaudio-test", emptyList(), AdManager.create(context, "booksaudio-test", StorageOption.INTERNAL, networking),
            user, null, host, null, null, null, null, networking, null,
        )
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        root = FrameLayout(activity).also { activity.setContentView(it) }
        controller.showLibraryInView(activity, root, activity.supportFragmentManager, listOf(Tab.FEATURED, Tab.LIBRARY))
        return controller
    }

    private val whilePlaying = { condition: () -> Boolean -> awaitCondition { ShadowSystemClock.advanceBy(Duration.ofMillis(20)); condition() } }

    /** Opens the free MP3 audiobook as the app does and plays it in the service until its position moves. */
    private fun playFreeAudiobook(controller: BookLibraryController): Pair<Metadata, AudiobookPlayer> {
        val loading = Provider.bookLoadingController.single.await()
        val library = Provider.audiobookLibrary.single.await()

        // The player binds to its media browser service, as the system would hand it over.
        val service = Robolectric.buildService(AudiobookPlayerService::class.java).create().get()
        val component = ComponentName(context, AudiobookPlayerService::class.java)
        shadowOf(context).setComponentNameAndServiceForBindService(component, service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        SessionTransport.callback = AudiobookPlayerService::class.java.getDeclaredField("mediaSessionCallback")
            .apply { isAccessible = true }.get(service) as MediaSessionCompat.Callback

        // Opening streams the free MP3 audiobook and starts the player screen once it is presentable.
        val book = metadata(guid("000000000001"))
        loading.openAudiobook(book, activity)
        val entry = Provider.bookLibrary.get()!!.getOrCreateLibraryEntry(book)!!
        awaitCondition { entry.audiobookPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE }
        loading.startOpeningBookIfPending(entry, book, BookType.Audio, activity)
        awaitCondition { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AudiobookPlayerActivity::class.java.name, intent.component!!.className)
        // Not made visible: the legacy graphics of the test host can't decode the cover file it shows.
        Robolectric.buildActivity(AudiobookPlayerActivity::class.java, intent).create().start().resume()
        val player = library.audiobookPlayer!!
        SessionMetadata.player = player
        // The screen's seek bar animates to the part's end; Robolectric's choreographer would run its frames at once,
        // moving the clock (and playback) there. Paused, the clock moves as the test advances it.
        ShadowChoreographer.setPaused(true)

        whilePlaying { controller.audioPlayerGateway.state.value?.state == PlayerEventListener.State.PLAYING }
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        whilePlaying { (player.playbackState?.position ?: 0) > 0 }
        return book to player
    }

    @Test @Config(instrumentedPackages = ["$SANDBOX.player"])
    fun audiobookPlaysInTheServiceAndItsPositionIsKeptAndSynced() {
        val controller = startLibrary()
        val library = Provider.audiobookLibrary.single.await()
        val (book, player) = playFreeAudiobook(controller)
        val gateway = controller.audioPlayerGateway

        // Pausing keeps the position, and the position sync hands it to the server.
        player.togglePlay()
        whilePlaying { gateway.state.value?.state == PlayerEventListener.State.PAUSED }
        var kept: Position? = null
        library.playingPositionForAudiobook(book.guid) { kept = it }
        whilePlaying { kept != null }
        assertTrue(kept!!.positionInFile > 0)
        @Suppress("UNCHECKED_CAST")
        val synced = { (server.state["booksaudio.positions"] as Map<String, JsonObject>?).orEmpty().values.toList() }
        whilePlaying { synced().any { it.getAsJsonObject("content_key")["id"].asString == book.guid.toString() } }
        val audio = synced().single().getAsJsonObject("position").getAsJsonObject("audio")
        assertEquals(kept!!.positionInFile, audio["track_time"].asLong)
    }

    @Test @Config(instrumentedPackages = ["$SANDBOX.services"])
    fun playlistRatingAndPodcastGoThroughTheLibrary() {
        startLibrary()
        // A playlist is created on the server and kept by the store.
        val playlists = Provider.playlistStore.single.await().value!!
        val created = playlists.createPlaylist(PlaylistEdit.new(listOf(guid("000000000041"), guid("000000000042")), "Evening")).await()
        @Suppress("UNCHECKED_CAST")
        val onServer = server.state["booksaudio.playlists.test-user"] as Map<String, JsonObject>
        assertEquals("Evening", onServer.getValue(created.guid.toString())["name"].asString)
        assertEquals(listOf(created.guid), playlists.allPlaylists().map { it.guid })

        // A rating is sent for the signed-in user.
        Provider.ratingsProvider.single.await().value!!.postRating(listOf(guid("000000000001")), 4).await()
        @Suppress("UNCHECKED_CAST")
        val ratings = server.state["booksaudio.ratings"] as Map<String, JsonObject>
        assertEquals(4, ratings.getValue("test-user")[guid("000000000001").toString()].asInt)

        // The feed's recommendation members are fetched: for the user, the free items not yet rated; for a
        // product, the other items of its kind.
        val members = Provider.compositionProvider.get()!!.composition("front").await().compositions.single().members
        val fetch = Provider.recommendationsFetch.single.await().value!!
        val recommended = fetch.fetchRecommendations(members).await()
        assertEquals(listOf(listOf("4", "5", "6").map { guid("00000000000$it") }, listOf("2", "5", "6").map { guid("00000000000$it") }),
            members.mapNotNull { recommended[it]?.recommendations?.single()?.recommendations })
        val asked = server.received.filter { it.path.contains("/recommendations/") }
        assertEquals("Bearer test-user-token", asked.single { it.path.endsWith("customer") }.header("Authorization"))
        // Asked again with the etags they came with, the unchanged recommendations come back as not modified.
        val again = fetch.fetchRecommendations(members, recommended.mapValues { it.value.etag }).await()
        assertEquals(List(2) { EtagDownload.Result.NOT_MODIFIED }, members.mapNotNull { again[it]?.etagResult })

        // A podcast series loads with its episodes.
        val podcast = Provider.podcastProvider.single.await().value!!.podcast(guid("000000000003")).awaitFirst()
        assertEquals(listOf("Episode 1: Free", "Episode 2: Members only"), podcast.episodes!!.map { it.title })
    }

    @Test @Config(instrumentedPackages = ["$SANDBOX.download"])
    fun albumTracksDownloadForOffline() {
        allowDownloads()
        startLibrary()
        val library = Provider.audiobookLibrary.single.await()
        val album = metadata(guid("000000000004"))
        Provider.bookLibrary.get()!!.getOrCreateLibraryEntry(album)!!.startLoadingAudiobook(album)
        val tracks = listOf(guid("000000000041"), guid("000000000042"))
        // Both album tracks pass media3's download manager into the offline store.
        awaitCondition { tracks.all { library.trackStore.state(it) == TrackState.Downloaded } }
    }

    /** media3's download manager starts downloads only on a connected, validated network (its default requirement), read when the library creates it. */
    private fun allowDownloads() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @Test @Config(instrumentedPackages = ["$SANDBOX.offline"])
    fun playbackGoesOnWhenThePlayingAudiobookIsDownloaded() {
        allowDownloads()
        val controller = startLibrary()
        val library = Provider.audiobookLibrary.single.await()
        val (book, _) = playFreeAudiobook(controller)
        val states = mutableListOf<PlayerEventListener.State>()
        controller.audioPlayerGateway.state.subscribe { states += it.state }
        // The finished download switches the player to the local file (a state in between), and it plays on from there.
        Provider.bookLibrary.get()!!.getOrCreateLibraryEntry(book)!!.startLoadingAudiobook(book)
        awaitCondition { library.trackStore.state(guid("000000000101")) == TrackState.Downloaded }
        whilePlaying { states.lastIndexOf(PlayerEventListener.State.UNKNOWN) in 0 until states.size - 1 }
        repeat(25) { whilePlaying { true } }
        assertEquals(PlayerEventListener.State.PLAYING, states.last())
    }

    @Test
    fun seekBarFollowsANewTrackFromItsStart() {
        val bar = SeekBar(context)
        val remaining = TextView(context)
        val seekBar = AudioSeekBarController(bar, object : AudioSeekBarController.SeekListener { override fun onSeek(position: Int) = Unit },
            object : AudioSeekBarController.TotalProgressListener { override fun onUpdate(elapsed: Int, remaining: Int) = Unit },
            TextView(context), remaining, TextView(context))
        val paused = { position: Long -> PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, position, 1f).build() }
        seekBar.playbackStateChanged(paused(0), 60_000, 0, -1)
        // A longer next track, also at its start: its own remaining time shows, and a later place on it is kept.
        seekBar.playbackStateChanged(paused(0), 120_000, 0, -1)
        assertEquals("-" + DurationFormatter.formatSeconds(120), remaining.text.toString())
        seekBar.playbackStateChanged(paused(150_000), 180_000, 0, -1)
        assertEquals(150_000, bar.progress)
    }

    @Test
    fun ownPlaceIsKeptWhenTheOtherDevicesPlaceIsNotPlayableHere() {
        val own = Position(1, 30_000, 0.5)
        val behavior = ListeningPositionController.behaviorForPositions(
            own, Position(2, 5_000, 0.8), PositionPlaybackAvailable(90_000, 40_000), PositionPlaybackNotAvailable,
        )
        assertEquals(ListeningBehaviorShowPlayer(own), behavior)
    }

    private companion object {
        const val SANDBOX = "fi.selbenix.booklibraryui.audiobooks.sandbox"
    }

    /** The test host has no media session service: the transport controls the player uses reach the playback service's session directly. */
    @Implements(MediaController.TransportControls::class)
    class SessionTransport {
        companion object { var callback: MediaSessionCompat.Callback? = null }
        @Implementation fun play() { callback?.onPlay() }
        @Implementation fun pause() { callback?.onPause() }
        @Implementation fun stop() { callback?.onStop() }
        @Implementation fun seekTo(position: Long) { callback?.onSeekTo(position) }
        @Implementation fun fastForward() { callback?.onFastForward() }
        @Implementation fun rewind() { callback?.onRewind() }
        @Implementation fun skipToNext() { callback?.onSkipToNext() }
        @Implementation fun skipToPrevious() { callback?.onSkipToPrevious() }
        @Implementation fun skipToQueueItem(id: Long) { callback?.onSkipToQueueItem(id) }
        @Implementation fun sendCustomAction(action: String, args: Bundle?) { callback?.onCustomAction(action, args) }
    }

    /**
     * The session's track metadata (its value and its callback) and its events (e.g. a lost connection) reach the
     * player's controller, as the media session service would pass them.
     */
    @Implements(MediaSession::class)
    class SessionMetadata : ShadowMediaSession() {
        companion object { var player: AudiobookPlayer? = null }
        private fun controller() = player?.let {
            AudiobookPlayer::class.java.getDeclaredField("mediaController").apply { isAccessible = true }.get(it) as MediaControllerCompat?
        }?.let { shadowOf(it.mediaController as MediaController) }
        @Implementation fun setMetadata(metadata: MediaMetadata?) { controller()?.executeOnMetadataChanged(metadata) }
        @Implementation fun sendSessionEvent(event: String, extras: Bundle?) { controller()?.callbacks?.forEach { it.onSessionEvent(event, extras) } }
    }
}
