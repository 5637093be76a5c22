/*
 * Keeps the selected local feed ids as one JSON array string in SharedPreferences and publishes
 * each saved list to subscribers. getIds reads the stored list back, while the observable only
 * reports later saves.
 */
package fi.selbenix.maggio.library.localnews

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class LocalNewsFeedIdListManager(
    private val preferences: SharedPreferences,
) {
    /**
     * A PublishSubject replays nothing, so subscribers only see saves made after they subscribe
     * and must call getIds for the current list.
     */
    private val updatedIds = PublishSubject.create<List<String>>()
    val updatedIdsObservable = updatedIds as Observable<List<String>>
    private val gson = Gson()

    fun getIds(): Array<String> {
        // A missing key yields an empty array.
        val json = preferences.getString(FEED_ID_LIST_KEY, null) ?: return arrayOf()

        return gson.fromJson(json, IdsTypeToken().type)
    }

    fun save(ids: Array<String>) {
        val json = gson.toJson(ids)

        preferences.edit().run {
            putString(FEED_ID_LIST_KEY, json)
            // apply writes to disk asynchronously, but the in-memory preferences change at once,
            // so getIds right after save already returns the new list.
            apply()
        }

        updatedIds.onNext(ids.toList())
    }

    /**
     * Gives Gson the full Array<String> type for parsing.
     */
    private class IdsTypeToken : TypeToken<Array<String>>()

    internal companion object {
        const val FEED_ID_LIST_KEY = "richie.local_feed_id_list"
    }
}
