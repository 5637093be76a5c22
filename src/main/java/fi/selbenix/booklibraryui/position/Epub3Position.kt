/*
 * Wraps a stored EPUB3 locator JSON string and parses it back into a locator only when asked.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.booklibraryui.epub3.Epub3Locator

data class Epub3Position(val data: String) {

    companion object {
        fun fromLocator(locator: Epub3Locator): Epub3Position? {
            // A locator without JSON yields no position, so callers get null.
            val data = locator.json ?: return null
            return Epub3Position(data = data)
        }
    }

    // Parsed from data on first access and cached afterwards.
    private var _locator: Epub3Locator? = null
    val locator: Epub3Locator?
        get() {
            val locator = _locator
            if (locator != null) {
                return locator
            }

            // A null parse result is not cached, so a string that fails to parse is parsed again
            // on each access.
            return Epub3Locator.from(data)
                .also { _locator = it }
        }
}
