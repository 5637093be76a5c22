package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.`$r8$lambda$A9Zpt_04DWY0HSfaPKWsHMEOUzc`
import kotlin.jvm.internal.Ref

/**
 * classId 0 calls back into the captured StandaloneApp. Any other value passes a shared mutable
 * Int holder to NewsFeedParserKt.
 */
class `StandaloneApp$$ExternalSyntheticLambda29`(
    @JvmField val classId: Int,
    @JvmField val captured: Any?
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> StandaloneApp.`$r8$lambda$ybni8daiyt0BwuUnDZ137Uw3XyY`(
                captured as StandaloneApp?
            )
            else -> `$r8$lambda$A9Zpt_04DWY0HSfaPKWsHMEOUzc`(
                captured as Ref.IntRef?
            )
        }
    }
}
