/*
 * Extension helpers for reading typed children out of Gson JSON trees. The lookup helpers return
 * null when a key is absent or holds another kind of value, while tryObjectWithName throws
 * JsonParseException in both cases.
 */
package fi.selbenix.common

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive

/**
 * The safe cast turns a missing key and a value of another kind, including JsonNull, into null;
 * because T is reified, the type check happens at runtime.
 */
private inline fun <reified T> JsonObject.valueWithName(name: String): T? {
    return get(name) as? T
}

/**
 * Numbers and booleans give null rather than their text, since only string primitives pass
 * isString.
 */
val JsonPrimitive.stringValueOrNull: String? get() {
    return if (isString) asString else null
}

val JsonElement.stringValueOrNull: String? get() {
    return (this as? JsonPrimitive)?.stringValueOrNull
}

fun JsonObject.arrayWithName(name: String): JsonArray? {
    return valueWithName(name)
}

fun JsonObject.objectWithName(name: String): JsonObject? {
    return valueWithName(name)
}

fun JsonObject.tryObjectWithName(name: String): JsonObject {
    return if (has(name)) {
        val child = get(name)
        if (child is JsonObject) {
            child
        } else {
            throw JsonParseException("Expected value with name $name in $this to be an object")
        }
    } else {
        throw JsonParseException("Expected to find array with name $name in $this")
    }
}
