package fi.selbenix.editions.internal

import java.util.UUID

/**
 * Which covers a cache purge keeps; prepare is called once before the purge asks.
 */
interface KeepInCachePolicy {
    fun prepare()

    fun keepInCache(id: UUID): Boolean
}
