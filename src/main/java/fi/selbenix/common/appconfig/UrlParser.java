/*
 * Gson deserializer that turns a JSON string into a URL, yielding null instead of failing when the
 * value is absent or unusable.
 */
package fi.selbenix.common.appconfig;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import fi.selbenix.common.Log;
import fi.selbenix.common.extensions.StringKt;

import java.lang.reflect.Type;
import java.net.URL;

public final class UrlParser implements JsonDeserializer<URL> {
    @Override
    public URL deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String value;
        if(((json == null) || ((value = json.getAsString()) == null))) {
            return null;
        }
        // A null result from ifNotNullOrBlank is treated like a missing value.
        String urlString = StringKt.ifNotNullOrBlank(value);
        if(urlString == null) {
            return null;
        }
        try {
            return new URL(urlString);
        } catch(Exception e) {
            Log.error(e);
            return null;
        }
    }
}
