/*
 * Decodes list JSON into ListAPIData. On a SerializationException it logs a warning and returns
 * data with an empty map instead of throwing.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Log
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class ListAPIParser(
    private val parser: Json,
) {

    fun parse(json: String): ListAPIData {
        return try {
            parser.decodeFromString<ListAPIData>(json)
        } catch (exception: SerializationException) {
            Log.warn(exception)
            ListAPIData(emptyMap())
        }
    }
}
