/*
 * Declares catalog queries. Edition lists come through a Paginator that hands out one Page per
 * next call, wrapped in a Result. Single editions and edition counts come back through callbacks.
 */
package fi.selbenix.editions

import java.util.Date
import java.util.UUID

interface EditionProvider {
    fun editions(productTags: List<String>?, startDate: Date?, endDate: Date?, pageSize: Int? = null): Paginator

    fun editions(title: String, productTag: String, pageSize: Int? = null): Paginator

    fun edition(id: UUID, callback: (Edition?) -> Unit)

    /**
     * Counts of editions by year ("2024") and month ("01").
     */
    fun editionCounts(productTags: List<String>?, callback: (Map<String, Map<String, Int>>) -> Unit)
}

interface Paginator {
    fun next(callback: (result: Result<Page>) -> Unit)
}

class InvalidPaginatorException : Exception()
