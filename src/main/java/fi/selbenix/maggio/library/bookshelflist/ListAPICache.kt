/*
 * Stores one string through a persistence object, running each save, read and delete on the shared
 * filesystem executor so that callers never block on file access.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.ExecutorPool
import io.reactivex.Single

import java.io.File
import java.util.concurrent.Executor

class ListAPICache(
    private val persistence: ListAPICachePersistence,
) {
    private val fsExecutor: Executor = ExecutorPool.fsExecutor

    constructor(file: File) : this(ListAPICacheFile(file))

    fun cache(data: String) =
        fsExecutor.execute {
            persistence.save(data)
        }

    fun read(): Single<String> =
        Single.create<String> { subscriber ->
            fsExecutor.execute {
                try {
                    // A null from persistence throws here and reaches the subscriber through
                    // onError, so an empty cache shows up as an error.
                    val value = persistence.read()!!
                    subscriber.onSuccess(value)
                } catch (error: Exception) {
                    subscriber.onError(error)
                }
            }
        }

    fun delete() {
        fsExecutor.execute(persistence::delete)
    }
}
