/*
 * Holds one captured object and a selector fixed at construction. invoke uses the selector to
 * forward its argument either to a PlaylistStore handler that takes a PlaylistResponse or to a
 * SearchNewsFragment handler that takes a URL.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.maggio.library.news.SearchNewsFragment
import java.net.URL

class PlaylistStoreExternalSyntheticLambda10(i: Int, o: Any?) : Function1<Any?, Any?> {
    // Selects which of the merged lambda bodies runs.
    @JvmField val `$r8$classId`: Int = i
    /**
     * Typed Any? because its real type depends on the selector: a PlaylistStore for 0, a
     * SearchNewsFragment otherwise.
     */
    @JvmField val `f$0`: Any? = o

    override fun invoke(o: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> PlaylistStore.`$r8$lambda$QVmUGurvrBZ8pHL4cCy2OoRdYas`(`f$0` as PlaylistStore, o as PlaylistResponse)
            else -> SearchNewsFragment.`$r8$lambda$yMcZ530ZVGDGKKgWoDEFjN7JfHI`(`f$0` as SearchNewsFragment, o as URL)
        }
    }
}
