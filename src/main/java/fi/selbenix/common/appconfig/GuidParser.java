/*
 * Converts GUIDs between JSON strings and Guid objects for Gson: deserialize parses the element's
 * string with Guid.Companion.newGuid, and serialize writes the Guid's toString as a JSON string.
 */
package fi.selbenix.common.appconfig;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import fi.selbenix.common.Guid;

import java.lang.reflect.Type;

public final class GuidParser implements JsonDeserializer<Guid>, JsonSerializer<Guid> {
    @Override
    public Guid deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            String string;
            // A missing element or a null string fails here; an element with no string form, such
            // as an object, throws from getAsString and reaches the same catch.
            if(((json == null) || ((string = json.getAsString()) == null))) {
                throw new Exception("could not get guid string");
            }
            Guid guid = Guid.Companion.newGuid(string);
            if(guid == null) {
                throw new Exception("guid not valid");
            }
            return guid;
        } catch(Throwable throwable) {
            // Every failure, including the plain Exceptions above, is rethrown unchanged rather
            // than wrapped in a JsonParseException.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public JsonElement serialize(Guid src, Type typeOfSrc, JsonSerializationContext context) {
        if(src == null) {
            return null;
        }
        return new JsonPrimitive(src.toString());
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
