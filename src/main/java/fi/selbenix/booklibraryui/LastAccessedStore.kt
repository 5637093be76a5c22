/*
 * Remembers, for each Guid, when it was last accessed, stored as epoch milliseconds in a private
 * SharedPreferences file under the Guid's string form. A missing entry reads back as -1 and so
 * returns null.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import java.util.Date

class LastAccessedStore(context: Context) {

    private val preferences = context.getSharedPreferences("fi.selbenix.booklibraryui.LastAccessedStore", Context.MODE_PRIVATE);

    fun lastAccessDate(guid: Guid): Date? {
        val millis = preferences.getLong(guid.toString(), -1);
        if (millis >= 0) {
            return Date(millis);
        }
        return null;
    }

    fun setLastAccessDate(guids: Collection<Guid>) {
        // One timestamp is taken once and shared by every Guid in the call.
        val date = Date();

        for (guid in guids) {
            Log.debug { "Setting last access date for '$guid' to '$date'" };
            val editor: SharedPreferences.Editor = preferences.edit();
            editor.putLong(guid.toString(), date.time);
            editor.apply();
        }
    }
}
