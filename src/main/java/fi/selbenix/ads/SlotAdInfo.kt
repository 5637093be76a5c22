/*
 * Describes one slot ad by identifier, content URL and byte size.
 */
package fi.selbenix.ads

import java.net.URL

data class SlotAdInfo(
    val id: String,
    val url: URL,
    val byteSize: Long
)
