/*
 * Cache key that is equal only when page id and pixel size match.
 */
package fi.selbenix.editions.reader.editions.rendering

import fi.selbenix.common.IntSize
import java.util.UUID

data class EditionsReaderImageKey(
    val id: UUID,
    val size: IntSize
)
