/*
 * Implements EditionProvider by passing every query on to EditionsDatabaseListProvider. The paged
 * queries return its Paginator directly. The single-edition and count lookups run inside a
 * coroutine launched from Scopes.main and pass their result to the caller's callback.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.Paginator
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.util.Date
import java.util.UUID

internal class EditionProviderImpl(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider
) : EditionProvider {
    override fun editions(
        productTags: List<String>?,
        startDate: Date?,
        endDate: Date?,
        pageSize: Int?
    ): Paginator = editionsDatabaseListProvider.editions(productTags, startDate, endDate, pageSize)

    override fun editions(
        title: String,
        productTag: String,
        pageSize: Int?
    ): Paginator = editionsDatabaseListProvider.editions(title, productTag, pageSize)

    /**
     * The callback runs only after the lookup returns, inside the same coroutine. A null result is
     * passed through unchanged.
     */
    override fun edition(id: UUID, callback: (Edition?) -> Unit) {
        Scopes.main.launchWithOuterScope {
            val edition = editionsDatabaseListProvider.edition(id)
            callback(edition)
        }
    }

    /**
     * The nested map from editionCounts is handed over as-is. productTags may be null, and the
     * value is forwarded without checks.
     */
    override fun editionCounts(productTags: List<String>?, callback: (Map<String, Map<String, Int>>) -> Unit) {
        Scopes.main.launchWithOuterScope {
            val counts = editionsDatabaseListProvider.editionCounts(productTags)
            callback(counts)
        }
    }
}
