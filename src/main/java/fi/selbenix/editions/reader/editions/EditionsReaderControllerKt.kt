/*
 * Reads optional hooks from the EditionsReader singleton by reflection, so the reader works
 * whether or not those methods exist. Both functions call a no-argument method by name, make it
 * accessible and cast the result. Any exception, such as a missing method, leaves the preset value
 * in place. getDeclaredMethod only finds methods declared on EditionsReader itself, not inherited
 * ones.
 */
@file:JvmName("EditionsReaderControllerKt")

package fi.selbenix.editions.reader.editions

import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway

// Looked up by reflection on the EditionsReader instance; null if unavailable.
fun getBookmarksGateway() : BookmarksGateway? {
    var bookmarksGateway: BookmarksGateway? = null

    try {
        val getBookmarksGatewayMethod = EditionsReader::class.java.getDeclaredMethod("getBookmarksGateway")
        getBookmarksGatewayMethod.isAccessible = true
        // as? turns a result of another type into null instead of throwing.
        bookmarksGateway = getBookmarksGatewayMethod.invoke(EditionsReader.getInstance()) as? BookmarksGateway
    } catch (exception: Exception) {
    }

    return bookmarksGateway
}

// Looked up by reflection on the EditionsReader instance; falls back to a default configuration.
fun getConfiguration(): EditionsReaderConfiguration {
    // Fallback: reader on, crossword config built with false and null, dynamic ads off.
    var editionsReaderConfiguration: EditionsReaderConfiguration = EditionsReaderConfiguration(true, CrosswordsConfig(false, null), false)

    try {
        val getConfigMethod = EditionsReader::class.java.getDeclaredMethod("getEditionsReaderConfiguration")
        getConfigMethod.isAccessible = true
        // This hard cast throws ClassCastException on a wrong type, which the catch absorbs,
        // keeping the fallback.
        editionsReaderConfiguration = getConfigMethod.invoke(EditionsReader.getInstance()) as EditionsReaderConfiguration
    } catch (_: Exception) { }

    return editionsReaderConfiguration
}
