/*
 * Turns a Gson JSON array into a list of RemoteReporting.Rule objects and recurses into each
 * element's filter_rules array to build nested rules. For each object, the action string picks
 * Enable or Disable, and the keys present pick one matcher, checked in a fixed order.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import java.util.Locale

internal class RuleDeserializer : JsonDeserializer<List<RemoteReporting.Rule>> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): List<RemoteReporting.Rule> {
        return filterRules(json)
    }

    /**
     * Every element must be a JSON object, and a non-array input or a non-object element makes
     * Gson's as* accessors throw.
     */
    private fun filterRules(element: JsonElement): List<RemoteReporting.Rule> = element
        .asJsonArray
        .map { it.asJsonObject }
        .map { obj ->
            RemoteReporting.Rule(
                action = action(obj),
                matcher = matcher(obj),
                filterRules = if (obj.has("filter_rules") && obj["filter_rules"].isJsonArray)
                    filterRules(obj["filter_rules"].asJsonArray) else emptyList()
            )
        }

    /**
     * Matching ignores case, so "ENABLE" gives Enable, and any other string fails through error()
     * with IllegalStateException.
     */
    private fun action(jsonObject: JsonObject): RemoteReporting.Action = when (jsonObject["action"].asString.lowercase(Locale.ROOT)) {
        "enable"  -> RemoteReporting.Action.Enable
        "disable" -> RemoteReporting.Action.Disable
        else      -> error("Unknown action: ${jsonObject["action"]}")
    }

    /**
     * Checks run in order: all=true first, then context_key (paired with context_value if
     * present), then message_has_prefix. For example, {all:false, message_has_prefix:"x"} gives
     * MessagePrefix("x"), and an object with none of these keys gives None.
     */
    private fun matcher(jsonObject: JsonObject): RemoteReporting.Matcher = if (jsonObject.has("all") && jsonObject["all"].asBoolean) {
        RemoteReporting.Matcher.All
    } else if (jsonObject.has("context_key")) {
        val key = jsonObject["context_key"].asString
        if (jsonObject.has("context_value")) {
            val value = jsonObject["context_value"].asString
            RemoteReporting.Matcher.ContextKeyValue(key, value)
        } else {
            RemoteReporting.Matcher.ContextKey(key)
        }
    } else if (jsonObject.has("message_has_prefix")) {
        val prefix = jsonObject["message_has_prefix"].asString
        RemoteReporting.Matcher.MessagePrefix(prefix)
    } else {
        RemoteReporting.Matcher.None
    }
}
