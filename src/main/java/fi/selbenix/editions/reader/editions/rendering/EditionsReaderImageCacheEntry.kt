package fi.selbenix.editions.reader.editions.rendering

import java.util.Date

/**
 * A cached page image and when it was last used; the least recently used entries go first.
 */
class EditionsReaderImageCacheEntry(val image: PageBitmap) {
    var used: Date = Date()
        private set

    fun update() {
        used = Date()
    }
}
