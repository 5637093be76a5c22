/*
 * Persists position-sync data in two files: a keys file mapping user keys to device keys, and a
 * content-positions JSON file. Each public method returns an Effect that runs file work on the
 * background scheduler and passes any result to the Effect callback as a PositionSyncCommand. The
 * keys file is read lazily, and its result is held in loadState. saveDeviceKey updates that state
 * before writing, so later reads see the new key without rereading the file. Content positions are
 * read and written directly on every call.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Executor

/**
 * Fallback used when the keys JSON is empty or fails to parse.
 */
internal val emptyData = StoredData(emptyMap())

class PositionSyncLocalStore constructor(
    backgroundExecutor: Executor,
    private val keysFile: File,
    private val contentPositionsFile: File,
    private val gson: Gson,
    mainExecutor: Executor
) {
    private val mainScheduler: Scheduler = Schedulers.from(mainExecutor)
    private val backgroundScheduler: Scheduler = Schedulers.from(backgroundExecutor)

    // Moves from Initial to LoadStarted on the first load(), and to Updated on each saveDeviceKey;
    // nothing moves it back.
    private sealed class LoadState {
        object Initial : LoadState()
        data class LoadStarted(val future: Single<StoredData>) : LoadState()
        data class Updated(val storedData: StoredData) : LoadState()
    }

    private var loadState: LoadState = LoadState.Initial

    // The keys file is read only once; later calls share the pending load or use the updated data.
    private fun load(): Single<StoredData> {
        return when (val loadState = loadState) {
            LoadState.Initial -> {
                val future = loadFromDisk()
                this.loadState = LoadState.LoadStarted(future)
                future
            }
            is LoadState.LoadStarted -> loadState.future
            is LoadState.Updated -> Single.just(loadState.storedData)
        }
    }

    // cache() runs the read once and replays the result to every subscriber, so the future shared
    // through LoadStarted never rereads the file.
    private fun loadFromDisk(): Single<StoredData> {
        return Single.fromCallable {
            val json = Helpers.loadStringFromDisk(keysFile)
            val storedData: StoredData? = try {
                gson.fromJson(json, StoredData::class.java)
            } catch (_: Exception) {
                null
            }

            // Gson returns null for empty input, so the fallback covers an empty file as well as a
            // parse failure.
            storedData ?: emptyData
        }
            .cache()
            .subscribeOn(backgroundScheduler)
            .observeOn(mainScheduler)
    }

    private fun saveToDisk(data: StoredData) {
        Single.fromCallable {
            val json = gson.toJson(data)
            Helpers.saveStringToDisk(keysFile, json)
        }
            .subscribeOn(backgroundScheduler)
            .subscribeBy()
    }

    // Data read from the local file carries no etag.
    fun loadContentPositions(): Effect<PositionSyncCommand> = Effect { callback ->
        Single.fromCallable {
            val json = Helpers.loadStringFromDisk(contentPositionsFile)
            gson.fromJson(json, ContentPositions::class.java)
        }
            .subscribeOn(backgroundScheduler)
            .observeOn(mainScheduler)
            .subscribeBy(
                onSuccess = { contentPositions ->
                    val serverState = ServerState(
                        contentPositions = contentPositions,
                        etag = null
                    )

                    callback(UpdateWithServerState(serverState, null))
                }
            )
    }

    // When loadState is Updated, the callback runs synchronously on the caller's thread; otherwise
    // it runs on the main scheduler once the file read finishes.
    fun readStoredKeys(): Effect<PositionSyncCommand> = Effect { callback ->
        load()
            .subscribe { storedData ->
                callback(UpdateWithStoredKeys(storedData?.deviceKeys ?: emptyMap()))
            }
            .ignoreDisposable()
    }

    // loadState is not reset here, so keys already loaded stay in memory.
    fun removeLocalContent(): Effect<PositionSyncCommand> = Effect {
        Single.fromCallable {
            keysFile.delete()
            contentPositionsFile.delete()
        }
            .subscribeOn(backgroundScheduler)
            .subscribeBy()
    }

    fun saveContentPositions(json: String): Effect<PositionSyncCommand> = Effect {
        Single.fromCallable {
            Helpers.saveStringToDisk(contentPositionsFile, json)
        }
            .subscribeOn(backgroundScheduler)
            .subscribeBy()
    }

    // Copies the map and replaces any existing entry, so {"u1":"d1"} with ("u1","d2") becomes
    // {"u1":"d2"}. loadState is set before the write starts, so reads see the new key immediately.
    fun saveDeviceKey(userKey: String, deviceKey: String): Effect<PositionSyncCommand> = Effect {
        load().subscribe { storedData ->
            val map = (storedData?.deviceKeys ?: emptyMap()).toMutableMap()
            map[userKey] = deviceKey
            val data = StoredData(map)
            loadState = LoadState.Updated(data)
            saveToDisk(data)
        }
            .ignoreDisposable()
    }
}
