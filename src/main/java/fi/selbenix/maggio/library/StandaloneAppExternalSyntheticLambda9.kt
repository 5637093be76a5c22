/*
 * Routes a one-argument call to one of three helpers by classId. Id 0 gives a captured
 * TabConfiguration array and a String to StandaloneApp. Id 1 gives a FilterSelectorFragment and a
 * list to that fragment, and any other id gives a NewsFeedsUpdatesObserver and a list to that
 * observer.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.controllers.FilterSelectorFragment
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver

class `StandaloneApp$$ExternalSyntheticLambda9`(
    @JvmField val classId: Int,
    @JvmField val captured: Any?
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return when (classId) {
            0 -> StandaloneApp.`$r8$lambda$j1Rat_FEHEd61QQKUplcIEwc6xQ`(
                captured as Array<TabConfiguration>?,
                obj as String?
            )
            // Ids 1 and above both take a List argument, so only the id and the captured value's
            // type tell them apart.
            1 -> FilterSelectorFragment.`$r8$lambda$DvDUucN0hYaKyYcJA1pOye4JKcA`(
                captured as FilterSelectorFragment?,
                obj as List<*>?
            )
            else -> NewsFeedsUpdatesObserver.`$r8$lambda$DMhXQTS0_ykn5SHyaHBTtMgez5k`(
                captured as NewsFeedsUpdatesObserver?,
                obj as List<*>?
            )
        }
    }
}
