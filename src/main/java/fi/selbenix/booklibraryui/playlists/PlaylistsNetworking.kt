/*
 * Talks to a playlists HTTP service. It fetches the full playlist list, creates, edits and deletes
 * single playlists, and parses the JSON replies. Each request is built in a lambda handed to
 * TokenProviderDownload.perform with the request trigger, and the result comes back as an RxJava
 * Single. The all-playlists call keeps state in SharedPreferences: the ETag of the last full
 * reply. That ETag is sent back as If-None-Match, so an unchanged list can be answered with a 304
 * and no body.
 */
package fi.selbenix.booklibraryui.playlists

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.DateParser
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload.RequestMethod
import fi.selbenix.common.urldownload.setAccept
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.common.urldownload.setIfNoneMatch
import io.reactivex.Single
import java.net.URL
import java.util.Date
import kotlin.text.Charsets

// Preference key holding the ETag of the last all-playlists response
private const val PLAYLISTS_ETAG = "playlistsetag"

class PlaylistsNetworking constructor(
    prefixUrl: URL,
    private val downloadFactory: UrlDownloadFactory,
    tokenProvider: TokenProvider,
    private val tokenProviderRequestTrigger: TokenProvider.TokenRequestTrigger,
    downloadQueue: IUrlDownloadQueue,
    gson: Gson,
    private val preferences: SharedPreferences,
) {
    /**
     * A private copy of the injected Gson with DateParser registered for Date, so the shared
     * instance is untouched while every parse and serialize here uses that adapter.
     */
    private val gson = gson.newBuilder().run {
        registerTypeAdapter(Date::class.java, DateParser())
        create()
    }

    private val urlFactory = UrlFactory(prefixUrl)

    private val tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)

    /**
     * Without a stored ETag, the next allPlaylists request goes out with no If-None-Match, so the
     * server must send the full list.
     */
    fun clearEtag() {
        preferences.edit { remove(PLAYLISTS_ETAG) }
    }

    fun createPlaylist(edit: PlaylistEdit): Single<PlaylistResponse> = playlistEdit(edit)

    fun editPlaylist(playlistId: Guid, edit: PlaylistEdit): Single<PlaylistResponse> {
        // An edit with no previous revision throws when hard assertions are on. Otherwise it is
        // logged with a stack trace and returned as an errored Single, and no request is sent.
        if (edit.previousRevision == null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return Single.error(IllegalArgumentException("Previous revision not set"))
        }

        return playlistEdit(edit, playlistId)
    }

    fun updatePrefixUrl(prefixUrl: URL) {
        urlFactory.updatePrefixUrl(prefixUrl)
    }

    /**
     * With forceRefresh the ETag is cleared first, so the reply carries a full list; without it, a
     * matching stored ETag yields an empty Optional meaning nothing changed.
     */
    fun allPlaylists(forceRefresh: Boolean = false): Single<Optional<PlaylistsResponse>> {
        if (forceRefresh) {
            clearEtag()
        }

        return tokenProviderDownload.perform({
            downloadFactory.downloadToMemory(urlFactory.allPlaylistsUrl).apply {
                requestMethod = RequestMethod.GET
                setContentType(ContentType.JSON)
                setAccept(ContentType.JSON)
                preferences.getString(PLAYLISTS_ETAG, null)?.let {
                    setIfNoneMatch(it)
                }
            }
        }, tokenProviderRequestTrigger)
            .map { download ->
                val allPlaylistsResponse = if (download.httpStatusCode != 304) {
                    // Any status other than 304 is parsed as a full list; a 304 gives null, which
                    // becomes an empty Optional below.
                    gson.fromJson(download.responseAsUTF8String, PlaylistsResponse::class.java)
                } else {
                    // We have same etag, no new data received
                    null
                }
                // The new ETag is saved only after a body was parsed, so a 304 keeps the old one.
                // Any error in the chain clears it through doOnError, so the next call fetches
                // everything.
                allPlaylistsResponse?.let {
                    download.etag?.let { etag ->
                        preferences.edit {
                            putString(PLAYLISTS_ETAG, etag)
                        }
                    }
                }
                Optional(allPlaylistsResponse)
            }
            .doOnError { clearEtag() }
    }

    /**
     * Sends DELETE to the playlist's URL and maps success to Unit, ignoring any reply body.
     */
    fun deletePlaylist(playlistId: Guid): Single<Unit> =
        tokenProviderDownload.perform({
            downloadFactory.downloadToMemory(urlFactory.playlistUrl(playlistId)).apply {
                requestMethod = RequestMethod.DELETE
                setContentType(ContentType.JSON)
                setAccept(ContentType.JSON)
            }
        }, tokenProviderRequestTrigger)
            .map {}

    private fun playlistEdit(edit: PlaylistEdit, guid: Guid? = null): Single<PlaylistResponse> {
        val json = gson.toJson(edit)
        // No guid means create, so the POST goes to the create URL; with a guid, the same POST
        // goes to that playlist's URL.
        val url = guid?.let { urlFactory.playlistUrl(it) } ?: urlFactory.createPlaylistUrl

        return tokenProviderDownload.perform({
            downloadFactory.downloadToMemory(url).apply {
                requestMethod = RequestMethod.POST
                setContentType(ContentType.JSON)
                setAccept(ContentType.JSON)
                bytesToUpload = json.toByteArray(Charsets.UTF_8)
            }
        }, tokenProviderRequestTrigger)
            .map { download ->
                gson.fromJson(download.responseAsUTF8String, PlaylistResponse::class.java)
            }
    }
}
