/*
 * Binds a fragment so that a Guid can be passed to BookDetailsFragment.selectGuid as a
 * one-argument function.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Guid

class FragmentGuidSelector(private val bookDetailsFragment: BookDetailsFragment) :
    Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = BookDetailsFragment.selectGuid(bookDetailsFragment, p1 as Guid)
}
