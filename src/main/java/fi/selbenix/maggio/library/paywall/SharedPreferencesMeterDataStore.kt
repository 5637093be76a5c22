/*
 * Stores each meter record as one JSON string under its key in legacy SharedPreferences. set
 * writes only Long, Int and Array values and silently drops every other type. get rebuilds a map
 * from the JSON, with arrays coming back as Array<String>. A null record clears the key, and get
 * then returns null.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils

import org.json.JSONArray
import org.json.JSONObject

class SharedPreferencesMeterDataStore(context: Context) : MeterDataStore {

    private val prefs: SharedPreferences = AndroidVersionUtils.legacyPreferences(context)

    override fun get(key: String): Map<String, Any>? {
        // A missing key returns null, while a stored "{}" returns an empty map.
        val json = prefs.getString(key, null) ?: return null
        val obj = JSONObject(json)
        val map = mutableMapOf<String, Any>()
        // The Int and Long branches keep whichever numeric type the JSON parser yields, which need
        // not be the type originally written.
        obj.keys().forEach { key ->
            when (val value = obj[key]) {
                is Long -> {
                    map[key] = value
                }
                is Int -> {
                    map[key] = value
                }
                is JSONArray -> {
                    val arrayList = arrayListOf<String>()
                    val jsonArray = value
                    for (i in 0 until jsonArray.length()) {
                        // Array elements are read back as String, so an array holding anything
                        // else makes this cast throw.
                        arrayList.add(jsonArray[i] as String)
                    }
                    // Arrays are returned as Array<String> rather than a list, so set's Array
                    // branch accepts them again.
                    map[key] = arrayList.toTypedArray()
                }
                else -> Log.warn("Unknown type for value: $value")
            }
        }
        return map
    }

    override fun set(key: String, value: Map<String, Any?>?) {
        // Writing a null string through the SharedPreferences editor removes the key, so the next
        // get returns null.
        if (value === null) {
            prefs.edit {
                putString(key, null)
            }
            return
        }

        val obj = JSONObject()
        for (entry in value.iterator()) {
            // For example, {"count" to 3, "ids" to arrayOf("a","b"), "name" to "x"} is saved as
            // {"count":3,"ids":["a","b"]}.
            when (entry.value) {
                is Long -> obj.put(entry.key, entry.value.toString().toLong())
                is Int -> obj.put(entry.key, entry.value.toString().toInt())
                is Array<*> -> obj.put(entry.key, JSONArray().apply {
                    for (item in entry.value as Array<*>) {
                        put(item)
                    }
                })
                else -> {
                    // Do nothing, vital data types Long, Int and Array are handled ¯\_(ツ)_/¯
                }
            }
        }

        val json = obj.toString()
        prefs.edit {
            putString(key, json)
        }
    }

}
