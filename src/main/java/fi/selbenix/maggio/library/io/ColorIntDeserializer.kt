/*
 * Gson deserializer that turns a string such as "ff0000" or "#ff0000" into an Android color int,
 * adding "#" when it is missing. Any failure, such as a non-string element or an unknown format,
 * logs a warning and yields null rather than aborting the whole parse.
 */
package fi.selbenix.maggio.library.io

import android.graphics.Color
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.Log
import java.lang.reflect.Type

class ColorIntDeserializer : JsonDeserializer<Int?> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Int? {
        return try {
            var color = json.asString
            if (!color.startsWith("#")) color = "#$color"
            Color.parseColor(color)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
    }
}
