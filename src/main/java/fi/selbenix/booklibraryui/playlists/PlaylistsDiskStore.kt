/*
 * Stores playlists as one JSON file per guid inside a single directory and reads them back as a
 * map keyed by guid. Every public operation wraps its file work in a Single that runs it on the
 * background scheduler and delivers the result on the main scheduler. Saving goes through a copy
 * of the injected Gson with Date adapters added, and the directory is created on the first save.
 * Reading parses every file in the directory, while clear removes the directory and delete removes
 * one guid's file.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.Gson
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncDateDeserializerFactory
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncDateSerializer
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import io.reactivex.Scheduler
import io.reactivex.Single
import java.io.File
import java.util.Date

class PlaylistsDiskStore(
    private val playlistsDirectory: File,
    gson: Gson,
    private val mainScheduler: Scheduler,
    private val backgroundScheduler: Scheduler
) {

    private val gson: Gson;

    init {
        // newBuilder copies the injected Gson's settings, so the Date adapters affect only this
        // store's instance.
        val newGson = gson.newBuilder()
        newGson.registerTypeAdapter(Date::class.java, ReadingListSyncDateSerializer())
        newGson.registerTypeAdapter(
            Date::class.java,
            ReadingListSyncDateDeserializerFactory.create()
        )
        this.gson = newGson.create()
    }

    fun save(playlist: PlaylistResponse): Single<PlaylistResponse> {
        // Single.just emits on the subscribing thread, so the first observeOn is what moves the
        // disk write in map onto the background scheduler.
        return Single.just(playlist)
            .observeOn(backgroundScheduler)
            .map { savedPlaylist ->
                if (!savePlaylist(savedPlaylist)) {
                    // Throwing here turns the Single into an error instead of emitting the
                    // playlist.
                    throw Exception("could not save playlist")
                }

                savedPlaylist
            }
            .observeOn(mainScheduler)
    }

    fun save(playlists: PlaylistsResponse): Single<Map<Guid, PlaylistResponse>> {
        return Single.just(playlists)
            .observeOn(backgroundScheduler)
            .map { response ->
                val allFilesWereSaved = response.playlists.map { playlist ->
                    savePlaylist(playlist)
                }.all { it };

                if (!allFilesWereSaved) {
                    Log.warn { "Errors saving playlists" }
                } else {
                    Log.debug { "Playlists saved successfully" }
                }

                // The returned map holds every playlist, including ones whose file failed to save.
                return@map mapPlaylistsByGuid(response.playlists)
            }.observeOn(mainScheduler)
    }

    private fun mapPlaylistsByGuid(playlists: List<PlaylistResponse>): Map<Guid, PlaylistResponse> {
        // On duplicate guids, associateBy keeps the last playlist in list order.
        return playlists.associateBy { it.guid }
    }

    private fun playlistFile(guid: Guid): File {
        // The same guid always maps to the same file, so saving again overwrites it.
        return File(playlistsDirectory, "${guid}.json")
    }

    private fun savePlaylist(playlist: PlaylistResponse): Boolean {
        // mkdirs runs only when the directory is missing.
        if (!playlistsDirectory.exists() && !playlistsDirectory.mkdirs()) {
            Log.error { "Could not create playlists dir" }
            return false
        }

        val playlistFile = playlistFile(playlist.guid)

        val json = gson.toJson(playlist)
        return Helpers.saveStringToDisk(playlistFile, json)
    }

    fun clear(): Single<Boolean> {
        return Single.just(playlistsDirectory)
            .observeOn(backgroundScheduler)
            .map { directory ->
                Helpers.deleteDirectory(directory)
            }
            .observeOn(mainScheduler)
    }

    @Suppress("unused")
    fun delete(playlistId: Guid): Single<Boolean> {
        return Single.just(playlistId)
            .observeOn(backgroundScheduler)
            .map { id ->
                val file = playlistFile(id)
                // File.delete gives false when the file does not exist.
                return@map file.delete()
            }
            .observeOn(mainScheduler)
    }

    fun read(): Single<Map<Guid, PlaylistResponse>> {
        return Single.just(playlistsDirectory)
            .observeOn(backgroundScheduler)
            .map { folder ->
                val playlistFiles = folder.listFiles() ?: emptyArray()
                val playlists = mutableListOf<PlaylistResponse>()

                // Unreadable or malformed files are logged and skipped
                for (playlistFile in playlistFiles)
                    runCatching {
                        val json = Helpers.loadStringFromDisk(playlistFile)
                        gson.fromJson(json, PlaylistResponse::class.java)
                    }
                        .onFailure { Log.warn(it) }
                        .getOrNull()
                        ?.let { playlist ->
                            playlists.add(playlist)
                        }

                // When two files hold the same guid, whichever listFiles returned later wins.
                mapPlaylistsByGuid(playlists)
            }
            .observeOn(mainScheduler)
    }
}
