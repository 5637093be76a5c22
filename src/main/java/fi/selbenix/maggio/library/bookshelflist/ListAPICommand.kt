/*
 * Closed set of commands for a list API: because the class is sealed, a when over ListAPICommand
 * can cover every case without an else branch.
 */
package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

sealed class ListAPICommand {


    data class UpdateWithItems(val items: Set<ListAPIItem>) : ListAPICommand()
    data class Add(val itemId: String) : ListAPICommand()
    data class Delete(val itemId: String) : ListAPICommand()
    data class Cache(val data: String) : ListAPICommand()
    /**
     * ReadCache and StartUpdate carry no data, so each is a singleton object.
     */
    object ReadCache : ListAPICommand()
    data class RemoveOperation(val operationId: UUID) : ListAPICommand()
    data class SaveAdded(val itemId: String) : ListAPICommand()
    data class RemoveDelete(val itemId: String) : ListAPICommand()
    object StartUpdate : ListAPICommand()
}
