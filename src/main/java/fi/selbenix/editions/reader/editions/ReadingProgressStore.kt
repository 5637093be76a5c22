/*
 * Keeps the last read page index of each edition in preferences, keyed by "lastPageIndex." plus
 * the edition id.
 */
package fi.selbenix.editions.reader.editions

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.utils.AndroidVersionUtils
import java.util.UUID

class ReadingProgressStore(context: Context) {
    private val prefs: SharedPreferences = AndroidVersionUtils.legacyPreferences(context)

    fun currentPageIndex(editionId: UUID): Int {
        val key = "lastPageIndex.$editionId"
        // Defaults to 0 when nothing is stored.
        return prefs.getInt(key, 0)
    }

    fun storeCurrentIndex(editionId: UUID, index: Int) {
        // Negative indices are ignored, keeping the previous value.
        if (index < 0) return
        val editor = prefs.edit()
        editor.putInt("lastPageIndex.$editionId", index)
        editor.apply()
    }
}
