/*
 * Keeps a local list of reading-list edits mirrored in a JSON file. The constructor reads the file
 * on the background executor, receives the parsed list on the main executor, then sets
 * cachedEventsLoaded. Every public method and save route their work through
 * cachedEventsLoaded.get. Each change replaces the in-memory list and writes the whole list back
 * to disk in the background.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.Gson

import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import java.io.File
import java.util.Date
import java.util.concurrent.Executor

/**
 * Handles storing edits locally.
 */
class ReadingListEventStore(
    private val eventsFile: File,
    gson: Gson,
    private val backgroundExecutor: Executor,
    private val mainExecutor: Executor,
) {
    private val cachedEventsLoaded = ProviderSingleWrapper<Boolean>()
    private var events: List<IdentifiedReadingListEdit> = listOf()
    /**
     * This is a copy of the injected Gson with adapters registered for Date, so edit timestamps go
     * through the reading-list sync date serializer and deserializer.
     */
    private val gson: Gson = gson.newBuilder()
        .registerTypeAdapter(
            Date::class.java,
            ReadingListSyncDateSerializer()
        )
        .registerTypeAdapter(
            Date::class.java,
            ReadingListSyncDateDeserializerFactory.create()
        )
        .create()

    init {
        this.read().subscribeBy { eventsRead ->
            this.events = eventsRead
            this.cachedEventsLoaded.set(true)
        }
    }

    /**
     * With null, it returns the cached list unchanged and saves nothing; otherwise it merges,
     * stores and saves the list. Example: events [A1, B1] plus addAtEnd [A2] reverses to [A2, B1,
     * A1], and the filter keeps [A2, B1] because adding A's guid a second time returns false.
     */
    fun allEdits(addAtEnd: List<IdentifiedReadingListEdit>?): Single<List<IdentifiedReadingListEdit>> {
        val single = SingleSubject.create<List<IdentifiedReadingListEdit>>()

        this.cachedEventsLoaded.get {
            val results = if (addAtEnd != null) {
                val guids = HashSet<Guid>()
                // Keeps only the newest edit per content; the result is ordered newest first.
                (events + addAtEnd).reversed().filter {
                    guids.add(it.edit.contentGuid)
                }.also {
                    this.events = it
                    save(it)
                }
            } else {
                events
            }

            single.onSuccess(results)
        }

        return single
    }

    fun clear() {
        this.cachedEventsLoaded.get {
            val events = listOf<IdentifiedReadingListEdit>()
            this.events = events
            this.save(events)
        }
    }

    /**
     * Matching uses data-class equality, so an edit is dropped only when both its edit and its
     * identifier equal one of the given edits.
     */
    fun removeEdits(edits: List<IdentifiedReadingListEdit>) {
        this.cachedEventsLoaded.get {
            // Only the given edits are dropped; any others are kept.
            this.events = events.filterNot {
                edits.contains(it)
            }

            this.save(this.events)
        }
    }

    private fun read(): Single<List<IdentifiedReadingListEdit>> {
        val single = SingleSubject.create<List<IdentifiedReadingListEdit>>()

        this.backgroundExecutor.execute {
            val events = Helpers.loadStringFromDisk(eventsFile).let { json ->
                try {
                    gson.fromJson(json, IdentifiedReadingListEdits::class.java)
                } catch (e: Exception) {
                    null
                }
            }

            this.mainExecutor.execute {
                single.onSuccess(events?.edits.orEmpty())
            }
        }

        return single
    }

    private fun save(events: List<IdentifiedReadingListEdit>) {
        this.cachedEventsLoaded.get {
            this.backgroundExecutor.execute {
                val json = gson.toJson(IdentifiedReadingListEdits(events))
                Helpers.saveStringToDisk(this.eventsFile, json)
            }
        }
    }
}
