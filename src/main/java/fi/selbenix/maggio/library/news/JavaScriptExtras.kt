package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.blueconicanalytics.BlueConicAccess
import fi.selbenix.blueconicanalytics.BlueConicProfile
import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.sharedstate.SharedStateStorage

/**
 * Objects that the app's configured scripts may call: `sharedState` (the keys the news layouts
 * test with isSet and set on tap) and `blueConic` (the BlueConic profile).
 */
object JavaScriptExtras {
    /** As the layouts' shared state: a key is set when any value is stored under it. */
    interface SharedStateAccess {
        fun isSet(key: String): Boolean
        fun set(key: String)
    }

    fun installExtras(engine: JavaScriptEngine, name: String, sharedStateStorage: SharedStateStorage) {
        engine.set("sharedState", SharedStateAccess::class.java, object : SharedStateAccess {
            override fun isSet(key: String): Boolean = sharedStateStorage[key] != null

            override fun set(key: String) {
                Log.debug("$name: shared state $key set")
                sharedStateStorage[key] = byteArrayOf()
            }
        })
    }

    fun installBlueConic(engine: JavaScriptEngine, activity: Activity) {
        engine.set("blueConic", BlueConicAccess::class.java, BlueConicProfile.create(activity))
    }
}
