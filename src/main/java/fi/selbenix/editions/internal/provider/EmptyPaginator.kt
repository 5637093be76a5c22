package fi.selbenix.editions.internal.provider

import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator

/**
 * Paginator of a query that has no results, e.g. before any catalog is on disk.
 */
internal class EmptyPaginator : Paginator {
    override fun next(callback: (result: Result<Page>) -> Unit) {
        callback(Result.success(Page(hasNext = false, editions = emptyList())))
    }
}
