/*
 * Gson deserializer that builds a SettingsDevelopmentScreenConfig from the development screen
 * JSON, turning each entry of "items" into a button or text item by its type.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads "settings_development_screen": {"items": [{"type": "button"|"text", "text", "script"}]}.
 * Items of another type are left out.
 */
class SettingsDevelopmentScreenConfigParser : JsonDeserializer<SettingsDevelopmentScreenConfig> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): SettingsDevelopmentScreenConfig {
        val items = json.asJsonObject.getAsJsonArray("items")?.mapNotNull { element ->
            val item = element.asJsonObject
            // A missing text or script becomes an empty string instead of failing, so an item that
            // has only a type still appears.
            val text = item.get("text")?.asString ?: ""
            val script = item.get("script")?.asString ?: ""
            // The type is lower-cased before matching, so "Button" and "BUTTON" both give a
            // button. A missing type gives null, and that item is dropped.
            when (item.get("type")?.asString?.lowercase()) {
                "button" -> SettingsDevelopmentScreenConfig.Item.Button(text, script)
                "text" -> SettingsDevelopmentScreenConfig.Item.Text(text, script)
                else -> null
            }
        }
        // If there is no "items" array, the result has an empty item list.
        return SettingsDevelopmentScreenConfig(items ?: emptyList())
    }
}
