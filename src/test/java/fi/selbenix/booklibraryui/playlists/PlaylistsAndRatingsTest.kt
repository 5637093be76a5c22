package fi.selbenix.booklibraryui.playlists

import android.content.Context
import org.robolectric.RuntimeEnvironment
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.booklibraryui.feed.await
import fi.selbenix.booklibraryui.ratings.RatingUpload
import fi.selbenix.common.Guid
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.shared.TokenProvider
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class PlaylistsAndRatingsTest {
    private lateinit var server: StandInServer
    private val context: Context = RuntimeEnvironment.getApplication()
    private val networking by lazy { AppdataNetworkingImpl(context) }

    /**
     * Passes the given token straight to the completion on the calling thread, and reports
     * hasToken as false only when the token is null.
     */
    private class FixedTokenProvider(private val token: String?) : TokenProvider {
        override val hasToken: Boolean get() = token != null
        override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) = completion(token)
    }

    @Before fun startServer() { server = StandInServer.start() }

    @After fun stopServer() { server.stop() }

    /**
     * Builds a Guid from a fixed prefix plus the given 12-character tail, such as
     * guid("000000000041"); the !! fails the test if parsing gives null.
     */
    private fun guid(n: String) = Guid.newGuid("6b3f0c1e-0000-4000-8000-$n")!!

    @Test
    fun playlistIsCreatedEditedAndSynced() {
        val playlists = PlaylistsNetworking(
            URL(server.base() + "/books-audio/playlists"), networking, FixedTokenProvider("token"),
            TokenProvider.TokenRequestTrigger.PLAYLISTS, networking, GsonProvider.defaultGson, context.getSharedPreferences("playlists", 0),
        )
        val created = playlists.createPlaylist(PlaylistEdit.new(listOf(guid("000000000041")), "Evening")).await()
        assertEquals("Evening", created.name)

        val edited = playlists.editPlaylist(
            created.guid, PlaylistEdit.edit(listOf(guid("000000000041"), guid("000000000042")), "Evening", created.revision),
        ).await()
        // The edit is based on created.revision, and the server answers with the next revision, so
        // a revision of 1 becomes 2.
        assertEquals(created.revision + 1, edited.revision)

        // single() also asserts that the server holds exactly one playlist after the create and
        // the edit.
        val synced = playlists.allPlaylists().await().value!!.playlists.single()
        assertEquals(listOf(guid("000000000041"), guid("000000000042")), synced.tracks)
        // Unchanged on the server: the stored ETag gives 304 and no new list.
        assertNull(playlists.allPlaylists().await().value)

        // An edit against an old revision is refused (the store then refreshes and retries).
        val stale = runCatching {
            // created.revision is now one behind the edited playlist, so this edit names an
            // outdated base revision.
            playlists.editPlaylist(created.guid, PlaylistEdit.edit(listOf(guid("000000000041")), "Evening", created.revision)).await()
        }
        assertTrue(stale.isFailure)
    }

    @Test
    fun ratingIsSentOnlyWithAToken() {
        val signedIn = RatingUpload(networking, networking, FixedTokenProvider("token"))
        signedIn.setPrefixUrl(URL(server.base() + "/books-audio/ratings"))
        signedIn.sendRating(guid("000000000001"), 4).await()
        // single() fails if no POST, or more than one, reached the server.
        val post = server.received.single { it.method == "POST" }
        assertEquals("{\"rating\":4}", post.text())

        val signedOut = RatingUpload(networking, networking, FixedTokenProvider(null))
        signedOut.setPrefixUrl(URL(server.base() + "/books-audio/ratings"))
        assertTrue(runCatching { signedOut.sendRating(guid("000000000001"), 2).await() }.isFailure)
        // The count is still one, so the signed-out attempt failed without a POST reaching the
        // server.
        assertEquals(1, server.received.count { it.method == "POST" })
    }
}
