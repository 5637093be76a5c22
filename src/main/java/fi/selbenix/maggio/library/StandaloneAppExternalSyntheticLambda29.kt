package fi.selbenix.maggio.library


/**
 * classId 0 calls back into the captured StandaloneApp. The news feed parser's branch (a shared
 * mutable Int counter) is held inline by NewsFeedParser.kt.
 */
class `StandaloneApp$$ExternalSyntheticLambda29`(
    @JvmField val classId: Int,
    @JvmField val captured: Any?
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> StandaloneApp.isAppInForeground(
                captured as StandaloneApp?
            )
            // The news feed parser holds its counter lambda inline (NewsFeedParser.kt).
            else -> throw IllegalStateException("Unknown classId $classId")
        }
    }
}
