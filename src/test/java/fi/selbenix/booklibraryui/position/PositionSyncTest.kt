package fi.selbenix.booklibraryui.position

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.google.gson.GsonBuilder
import fi.selbenix.booklibraryui.feed.awaitCondition
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.shared.TokenProvider
import java.io.File
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** Listening positions go through the position-sync reducer to the server and come back as server state. */
@RunWith(RobolectricTestRunner::class)
class PositionSyncTest {
    private lateinit var server: StandInServer
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before fun startServer() { server = StandInServer.start() }

    @After fun stopServer() { server.stop() }

    /**
     * The clock is injected so each test picks its time source; the reducer context is wrapped as
     * a Reducer in a store that starts from a default PositionSyncState.
     */
    private fun store(clock: () -> Long): ReducerStore<PositionSyncState, PositionSyncCommand> {
        val gson = GsonBuilder().registerTypeAdapter(MediaType::class.java, MediaTypeSerialization()).create()
        val networking = AppdataNetworkingImpl(context)
        val tokens = object : TokenProvider {
            override val hasToken = true
            override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) = completion("token")
        }
        // Runs each task at once on the thread that submits it, so local-store and main-thread
        // work happen inline during send.
        val direct = Executor { it.run() }
        val reducerContext = PositionSyncReducerContext(
            clock = clock,
            delay = PositionSyncDelay(),
            localStore = PositionSyncLocalStore(direct, File(context.filesDir, "keys.json"), File(context.filesDir, "positions.json"), gson, direct),
            mainExecutor = direct,
            networking = PositionSyncNetworking(URL(server.base() + "/books-audio/positions"), networking, networking, gson, tokens),
        )
        return ReducerStore(PositionSyncState(), Reducer { value, action -> reducerContext.reduce(value, action) })
    }

    @Test
    fun audioPositionIsUploadedAndReadBack() {
        val store = store { System.currentTimeMillis() }
        store.send(LoadLocalStateAndRegisterUser)
        // awaitCondition polls until registration has set the device key and the server state has
        // loaded; uploading before that point has nothing to attach to.
        awaitCondition { store.currentValue.currentDeviceKey != null && store.currentValue.serverState != null }

        val book = UUID.fromString("6b3f0c1e-0000-4000-8000-000000000001")
        store.send(UpdateWithAudioPosition(book, AudioPosition(0, 2500, 0.6)))
        store.send(UploadPositions)
        // Polls until the uploaded position returns in the server state.
        awaitCondition { store.currentValue.serverState!!.contentPositions.positions.isNotEmpty() }

        val stored = store.currentValue.serverState!!.contentPositions.positions.single()
        assertEquals(book, stored.serverContentId.id)
        assertEquals(MediaType.AUDIO, stored.serverContentId.mediaType)
        // The 2500 passed as AudioPosition's second argument returns as the server's trackTime,
        // and below as this device's positionInFile.
        assertEquals(2500L, stored.position.audio!!.trackTime)
        assertEquals(2500L, store.currentValue.latestAudioPositionOnThisDevice(book)!!.positionInFile)
        // The upload list is cleared once the server has the position.
        assertEquals(emptyList<UploadablePosition>(), store.currentValue.localPositionsWaitingForUpload)
    }

    @Test
    fun bookWithAudioAndEbookPositionsUploadedLeavesNothingToUploadAgain() {
        val book = UUID.fromString("6b3f0c1e-0000-4000-8000-000000000001")
        val audio = AudioPosition(0, 2500, 0.6)
        val epub = EpubPosition(1, 2, 0, 0, 0.3)
        // Builds an uploadable position for the book, with a fixed device and user, tagged with
        // the given media type.
        val upload = { position: Position, type: MediaType -> UploadablePosition("device", ServerContentId(book, type), position, "user") }
        // Locally the book has both an epub and an audio position, and the upload list holds each
        // one as a separate entry, one per media type.
        val state = PositionSyncState(
            localPositions = mapOf(book to Position(epub, audio, null)),
            localPositionsWaitingForUpload = listOf(upload(Position(null, audio, null), MediaType.AUDIO), upload(Position(epub, null, null), MediaType.EPUB)),
        )
        // Every part of the local position is matched by an uploaded entry, so the derived map
        // drops the book and ends up empty.
        assertEquals(emptyMap<UUID, Position>(), state.localPositionsWithUploadedRemoved)
    }
}
