/*
 * Stores Date values in SharedPreferences as epoch milliseconds in a long.
 */
package fi.selbenix.common

import android.content.SharedPreferences
import java.util.Date

public fun SharedPreferences.getDate(key: String): Date? {
    // A missing key reads as 0 and returns null. So does any stored time at or before the epoch.
    val value = getLong(key, 0)
    return if (value > 0) {
        Date(value)
    } else {
        null
    }
}

public fun SharedPreferences.Editor.putDate(key: String, date: Date): SharedPreferences.Editor = putLong(key, date.time)
