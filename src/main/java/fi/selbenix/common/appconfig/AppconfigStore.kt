/*
 * Holds the current app config of type T, kept as raw JSON in SharedPreferences and parsed with
 * SdkConfigSerializer. At construction the stored JSON is read, parsed and, if valid, pushed to a
 * BehaviorSubject so that late subscribers still get the latest config. setAppConfig is the only
 * writer: it parses first, then persists, updates both properties and emits.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject
import kotlinx.serialization.KSerializer

class AppconfigStore<T : SdkConfig>(
    private val serializer: KSerializer<T>,
    private val preferences: SharedPreferences,
    name: String? = null
) {
    private val jsonSerialization = JsonSerialization.default
    private val sdkConfigSerializer = SdkConfigSerializer(serializer, name)
    private val appconfigListenerSubject = BehaviorSubject.create<T>()
    val appconfigListener: CurrentValueObservable<T> = CurrentValueObservable(appconfigListenerSubject)
    var appconfigJsonString: String? = preferences.getString(APP_CONFIG_KEY, null)
        private set
    /**
     * Declared after the serializers and the JSON string because initializers run top to bottom;
     * null if nothing is stored or the stored JSON fails to parse.
     */
    var appconfig: T? = appconfigJsonString?.let { parseAppconfig(it) }
        private set

    init {
        updateSubject(appconfig)
    }

    private fun parseAppconfig(json: String): T? {
        return try {
            jsonSerialization.decodeFromString(sdkConfigSerializer, json)
        } catch (t: Throwable) {
            Log.warn(t)
            null
        }
    }

    /**
     * A null config is skipped, so subscribers keep the last valid one.
     */
    private fun updateSubject(appconfig: T?) {
        if (appconfig != null) {
            appconfigListenerSubject.onNext(appconfig)
        }
    }

    fun setAppConfig(json: String): Boolean {
        // Invalid JSON returns false before anything is written or emitted.
        val parsed = parseAppconfig(json) ?: return false
        preferences.edit {
            putString(APP_CONFIG_KEY, json)
        }
        appconfigJsonString = json
        appconfig = parsed
        updateSubject(appconfig)
        return true
    }

    companion object {
        private const val APP_CONFIG_KEY = "richieappconfig"
    }
}
