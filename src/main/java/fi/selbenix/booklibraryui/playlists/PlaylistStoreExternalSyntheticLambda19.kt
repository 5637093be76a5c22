/*
 * Passes a Throwable argument to a static PlaylistStore method; it captures no state, so one
 * instance can serve any number of calls.
 */
package fi.selbenix.booklibraryui.playlists

class PlaylistStoreExternalSyntheticLambda19 : Function1<Any?, Any?> {
    override fun invoke(o: Any?): Any? {
        return PlaylistStore.`$r8$lambda$V2Cx3FebbqiYFCIQRNEJ_zhRfys`(o as Throwable)
    }
}
