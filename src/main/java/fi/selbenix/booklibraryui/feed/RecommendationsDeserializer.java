/*
 * Gson deserializer that hands the raw JSON text of an element to a RecommendationsRequests
 * instead of mapping its fields.
 */
package fi.selbenix.booklibraryui.feed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RecommendationsDeserializer implements JsonDeserializer<RecommendationsRequests> {
    @Override
    @Nullable
    public RecommendationsRequests deserialize(@Nullable JsonElement jsonElement, @NotNull Type type, @NotNull JsonDeserializationContext jsonDeserializationContext) {
        String json;
        if (jsonElement != null) {
            // toString writes the element back out as JSON text, so the whole subtree is passed on
            // unparsed.
            json = jsonElement.toString();
        } else {
            json = null;
        }
        // A null element gives null rather than an object, as the Nullable return allows.
        if (json != null) {
            return new RecommendationsRequests(json);
        }
        return null;
    }
}
