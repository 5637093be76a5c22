package fi.selbenix.maggio.library.bookshelflist

import java.io.File
import java.util.UUID

/** One change (or the full read) of a list; list and item are the ids the list API addresses. */
sealed class Operation {
    data class Add(val list: String, val item: String, val body: Map<String, *>) : Operation()
    data class Delete(val list: String, val item: String) : Operation()
    object GetAll : Operation()
}

/** An operation waiting for its request, kept in the state until the request settles. */
data class IdentifiableOperation(val operation: Operation, val id: UUID)

/** Why an operation failed; each names the operation it came from. */
sealed class Failure(val operation: Operation, cause: Throwable? = null) : Exception(cause) {
    class NetworkError(operation: Operation, val error: Throwable) : Failure(operation, error)
    class BadStatus(operation: Operation, val statusCode: Int) : Failure(operation)
    class BadData(operation: Operation, val exception: Exception) : Failure(operation, exception)
    class Unknown(operation: Operation, val error: Throwable) : Failure(operation, error)
    class TooManyOperations(operation: Operation) : Failure(operation)
    class AuthenticationRequired(operation: Operation) : Failure(operation)

    override val message: String
        get() = "${javaClass.simpleName} ($operation)"
}

/** The parsed list beside the text it came from (the text goes to the cache). */
data class ListAPIDataContainer(val listAPIData: ListAPIData, val rawData: String)

/** The list API needs the user's id (the JWT `sub`); without one no request is made. */
class AuthenticationNotFoundException : Exception("No user id for the list API")

/** Where the list cache keeps its text. */
interface ListAPICachePersistence {
    fun save(data: String)
    fun read(): String?
    fun delete()
}

class ListAPICacheFile(private val file: File) : ListAPICachePersistence {
    override fun save(data: String) {
        file.parentFile?.mkdirs()
        file.writeText(data)
    }

    override fun read(): String? = if (file.exists()) file.readText() else null

    override fun delete() {
        file.delete()
    }
}

/** What a list service reports: failures and state changes. */
sealed class Event {
    data class ServiceFailure(val failure: Failure) : Event()
    data class StateUpdate(val old: ListAPIState, val new: ListAPIState) : Event()
}
