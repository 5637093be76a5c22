/*
 * Wraps a Readium Locator and converts it to and from a JSON string. Each conversion catches any
 * Throwable and yields null instead of throwing.
 */
package fi.selbenix.booklibraryui.epub3

import fi.selbenix.common.Log
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator

class Epub3Locator private constructor(
    val value: Locator,
) {
    companion object {
        fun from(locator: Locator) = Epub3Locator(locator)

        fun from(json: String): Epub3Locator? =
            try {
                // Gives null both when parsing throws, which is logged, and when Locator.fromJSON
                // itself returns null, which is not.
                Locator.fromJSON(JSONObject(json))?.let { Epub3Locator(it) }
            } catch (throwable: Throwable) {
                Log.warn(throwable)
                null
            }
    }

    val json: String?
        get() =
            try {
                this.value.toJSON().toString()
            } catch (throwable: Throwable) {
                null
            }

    val totalProgression: Double?
        get() =
            try {
                this.value.locations.totalProgression
            } catch (t: Throwable) {
                null
            }
}
