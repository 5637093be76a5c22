/*
 * Converts MediaType to and from lowercase JSON strings for Gson, with one adapter handling both
 * directions. Reading is strict: any value other than the three exact keys raises
 * JsonParseException.
 */
package fi.selbenix.booklibraryui.position;


import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kotlin.NoWhenBranchMatchedException;

public final class MediaTypeSerialization implements JsonSerializer<MediaType>, JsonDeserializer<MediaType> {
  @Override
  public MediaType deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) {
    if (json != null) {
        String mediaTypeText = json.getAsString();
        if (mediaTypeText != null) {
            // Switches on the string's hashCode, then confirms with equals, so only exact,
            // case-sensitive matches succeed; "EPUB" or "Epub" fall through to the error below.
            switch (mediaTypeText.hashCode()) {
                case 3120248:
                    if (mediaTypeText.equals("epub")) {
                        return MediaType.EPUB;
                    }
                    break;
                case 93166550:
                    if (mediaTypeText.equals("audio")) {
                        return MediaType.AUDIO;
                    }
                    break;
                case 96727739:
                    if (mediaTypeText.equals("epub3")) {
                        return MediaType.EPUB3;
                    }
                    break;
            }

            // A string that matched no key, such as "pdf", ends here.
            throw new JsonParseException("Invalid media type string '" + mediaTypeText + "'");
        }
    }

    // Reached when the element or its string is null, so the message shows 'null'.
    throw new JsonParseException("Invalid media type value '" + json + "'");
  }

  @Override
  public JsonElement serialize(MediaType mediaType, Type type, JsonSerializationContext jsonSerializationContext) {
    // A null enum yields a null element instead of throwing.
    if (mediaType == null) {
        return null;
    }

    switch (mediaType) {
        case EPUB:
            return new JsonPrimitive("epub");
        case AUDIO:
            return new JsonPrimitive("audio");
        case EPUB3:
            return new JsonPrimitive("epub3");
        default:
            // Unreachable for the three current constants; a constant added without a case here
            // would throw.
            throw new NoWhenBranchMatchedException();
    }
  }
}
