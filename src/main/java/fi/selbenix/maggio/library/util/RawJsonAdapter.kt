package fi.selbenix.maggio.library.util

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Keeps a JSON value of the config as its raw JSON text.
 */
class RawJsonAdapter : TypeAdapter<String>() {
    override fun write(out: JsonWriter, value: String?) {
        if (value == null) out.nullValue() else out.jsonValue(value)
    }

    override fun read(reader: JsonReader): String? = JsonParser.parseReader(reader).takeUnless { it.isJsonNull }?.toString()
}
