/*
 * Compares two URLs by their toString forms and hands both strings to zzfzs.compareValues for the
 * result.
 */
package fi.selbenix.maggio.library

import com.google.android.gms.internal.ads.zzfzs
import java.net.URL
import java.util.Comparator

class `StandaloneApp$configureNewsNetworking$lambda$58$$inlined$sortedBy$1`<T> : Comparator<Any?> {
    override fun compare(t1: Any?, t2: Any?): Int {
        // Both arguments are cast to URL, so a null or non-URL argument makes the cast throw.
        val it2 = t2 as URL
        return zzfzs.compareValues((t1 as URL).toString(), it2.toString())
    }
}
