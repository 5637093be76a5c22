/*
 * Keeps the last server reading list as JSON in a single file. Reads and writes both run on the
 * background executor. A read result is handed to a SingleSubject on the main executor, so
 * subscribers receive it there. Dates use the same sync adapters as the networking layer.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.Gson
import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.common.Helpers
import fi.selbenix.common.Optional
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor

internal class ReadingListSyncServerDiskStore(
    private val itemsFile: File,
    gson: Gson,
    private val backgroundExecutor: Executor,
    private val mainExecutor: Executor,
) {

    private val gson: Gson =
        gson.newBuilder().apply {
            registerTypeAdapter(java.util.Date::class.java, ReadingListSyncDateSerializer())
            registerTypeAdapter(java.util.Date::class.java, ReadingListSyncDateDeserializerFactory.create())
        }.create()

    fun read(): Single<Optional<ReadingList>> {
        val subject = SingleSubject.create<Optional<ReadingList>>()

        backgroundExecutor.execute {
            val jsonString = Helpers.loadStringFromDisk(itemsFile)

            // A parse exception becomes null, so subscribers see an empty Optional rather than an
            // error.
            val readingList = try {
                gson.fromJson(jsonString, ReadingList::class.java)
            } catch (exception: Exception) {
                null
            }

            // Only the delivery of the result moves to the main executor; the file I/O and parsing
            // stay on the background one.
            mainExecutor.execute {
                subject.onSuccess(Optional(readingList))
            }
        }

        return subject
    }

    /**
     * Returns at once, and callers get no signal when the write has finished.
     */
    fun save(readingList: ReadingList) {
        backgroundExecutor.execute {
            val readingListJsonString = gson.toJson(readingList)
            Helpers.saveStringToDisk(itemsFile, readingListJsonString)
        }
    }
}
