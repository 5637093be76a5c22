/*
 * Maps ReadingListEdit.NewState to and from the JSON strings "active" and "removed" for Gson.
 * Reading is lenient: a null element or any other string yields null instead of an exception, so
 * callers must handle a missing state.
 */
package fi.selbenix.booklibraryui.readinglist.sync;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kotlin.NoWhenBranchMatchedException;

public final class NewStateParser implements JsonDeserializer<ReadingListEdit.NewState>, JsonSerializer<ReadingListEdit.NewState> {
  @Override
  public ReadingListEdit.NewState deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) {
    if (json == null) {
        return null;
    }
    // Matching is exact and case-sensitive, so "Active" returns null.
    String asString = json.getAsString();
    if (asString != null) {
        if (asString.equals("active")) {
            return ReadingListEdit.NewState.ACTIVE;
        }
        if (asString.equals("removed")) {
            return ReadingListEdit.NewState.REMOVED;
        }
    }
    return null;
  }

  @Override
  public JsonElement serialize(ReadingListEdit.NewState newState, Type type, JsonSerializationContext jsonSerializationContext) {
    if (newState == null) {
        return null;
    }

    // Each constant writes the same string deserialize accepts, so a round trip keeps the value;
    // the default throws only for a constant added without a case.
    switch (newState) {
        case ACTIVE:
          return new JsonPrimitive("active");
        case REMOVED:
          return new JsonPrimitive("removed");
        default:
          throw new NoWhenBranchMatchedException();
    }
  }
}
