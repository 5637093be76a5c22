package fi.selbenix.booklibraryui.library

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import fi.selbenix.booklibraryui.feed.MediaKind

/**
 * Gson form of [MediaKind] in the local item store: the server strings ("book", "album",
 * "playlist", "podcast_episode"). A null or unknown string reads as BOOK, as MediaKind.fromString.
 */
class MediaKindSerialization : TypeAdapter<MediaKind>() {
    override fun write(out: JsonWriter, value: MediaKind?) {
        if (value == null) out.nullValue() else out.value(value.stringValue())
    }

    override fun read(reader: JsonReader): MediaKind {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return MediaKind.fromString(null)
        }
        return MediaKind.fromString(reader.nextString())
    }
}
