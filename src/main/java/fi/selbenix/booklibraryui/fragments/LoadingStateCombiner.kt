/*
 * Joins a Boolean and a Triple through BookDetailsFragment.combineLoadingState, casting both
 * arguments first.
 */
package fi.selbenix.booklibraryui.fragments

class LoadingStateCombiner : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return BookDetailsFragment.combineLoadingState(p1 as Boolean, p2 as Triple<*, *, *>)
    }
}
